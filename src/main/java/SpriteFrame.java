import javax.microedition.lcdui.Graphics;

/**
 * One playing card drawn from sheet images: a 13x18 body, a 4x6 rank glyph and a suit marker.
 * The rank must be 0 to 12 and the suit 0 to 3.
 */
public final class SpriteFrame {


    public SpriteFrame(int rank, int suit, boolean faceDown) {
        this.rank=rank;
        this.suit=suit;
        this.faceDown=faceDown;
       
        value=cardValue(this.rank);
    }

    /**
     * Each clip and drawImage pair copies one region: the clip is the target and the sheet is
     * shifted by the region's origin. The clip is left on the last region, so callers set their
     * own afterwards.
     */
    final void draw(Graphics g, int x ,int y)  {
        // A face-down card draws only its back at the sheet origin, with no rank or suit.
        if(faceDown){
            g.setClip(x,y,backBox[2] ,backBox[3]);
            g.drawImage(ResourceLoader.getImage( (byte)3 ),x-backBox[0],y-backBox[1] ,Graphics.TOP | Graphics.LEFT);
        }else
        {
        g.setClip(x,y,faceBox[2],faceBox[3]);
        g.drawImage(ResourceLoader.getImage( (byte)3 ),x-faceBox[0],y-faceBox[1] ,Graphics.TOP | Graphics.LEFT);
        // Rank 9, the ten, draws two glyphs side by side, taking entries 2 and 3 of its row for
        // the second.
        if(rank==9){
            g.setClip(x+1,y+1,4,6);
            g.drawImage(ResourceLoader.getImage((byte)0),x+1-rankRegions[rank][glyphRow[suit]][0],y+1-rankRegions[rank][glyphRow[suit]][1] ,Graphics.TOP | Graphics.LEFT);
            int x1=x+1+4;
            g.setClip(x1,y+1,4,6);
            g.drawImage(ResourceLoader.getImage((byte)0),x1-rankRegions[rank][glyphRow[suit]+2][0],y+1-rankRegions[rank][glyphRow[suit]+2][1] ,Graphics.TOP | Graphics.LEFT);

        }
        else
        {
            g.setClip(x+1,y+1,4,6);
        // Ranks 1 to 8 take their glyph from image 0, and the others from image 3.
        g.drawImage(ResourceLoader.getImage(( (rank>=1)&&(rank<=8))?(byte)0:(byte)3)
                ,x+1-rankRegions[rank][ glyphRow[suit] ][0] ,y+1-rankRegions[rank][ glyphRow[suit] ][1],Graphics.TOP | Graphics.LEFT);
        }
        // The suit marker sits bottom-right with a 2 pixel margin. For suit 0 (7x8) it lands at
        // x+4, y+8 and ends at x+11, y+16.
        int x2=x+13-3-suitRegions[suit][2]+1;
        int y2=y+18-3-suitRegions[suit][3]+1;
        g.setClip(x2,y2,suitRegions[suit][2],suitRegions[suit][3]);
        g.drawImage(ResourceLoader.getImage((byte)3),x2-suitRegions[suit][0 ],y2-suitRegions[suit][1] ,Graphics.TOP | Graphics.LEFT);
        
        }
        
    }
    int rank;
    int value;
    int suit;
    boolean faceDown=false;
    /**
     * Suits 0 and 3 use the first glyph entry of a row, and 1 and 2 the second.
     */
    final static byte[] glyphRow = new byte[]{
        0,
        1,
        1,
        0
    };
    final static int[] faceBox=new int[]{
      13,0,
      13,18  
    };
    final static int[] backBox=new int[]{
      0,0,
      13,18  
    };
    /**
     * Rows are indexed by rank and give source x, y. Only the first two numbers are read, since
     * draw fixes the size at 4x6.
     */
    final static int[][][] rankRegions={
        {
            {26,0,4,6},
            {26,6,4,6},
        },
        {
            {8,0},  {8 ,6}
        },
        {
            {12,0},  {12 ,6}
        },
        {
            {16,0},  {16 ,6}
        },
        {
            {20,0},  {20 ,6}
        },
        {
            {24,0},  {24 ,6}
        },
        {
            {28,0},  {28 ,6}
        },
        {
            {32,0},  {32 ,6}
        },
         {
            {36,0},  {36 ,6}
        },
         {
            {4,0},  {4 ,6}  ,{0,0},  {0 ,6}
        },
           {
            {34,0,4,6},
            {34,6,4,6},
        },
             {
            {38,0,4,7},
            {38,7,4,7},
        },
            {
            {30,0,4,6},
            {30,6,4,6},
        }
        
    };
    /**
     * For each suit: the source x, y, width and height of the marker in image 3.
     */
    final static byte[][]  suitRegions={
        {49,0,7,8},
        {57,11,7,7},
        {26,12,7,6},
        {42,0,7,7}
    };
    /**
     * The blackjack value of a rank: ranks 1 to 8 count rank+1, 9 to 12 count 10, the ace (0)
     * counts 11, and anything else gives 0.
     */
    final static int cardValue(int rank)
    {
        switch(rank)
                {
            case 0:
                return 11;
            case 1:return 2;
            case 2:return 3;
            case 3:return 4;
            case 4:return 5;
            case 5:return 6;
            case 6:return 7;
            case 7:return 8;
            case 8:return 9;
            case 9:
            case 10:
            case 11:
            case 12:return 10;
                 default :
                    return 0;
        }         
    }
    
}
