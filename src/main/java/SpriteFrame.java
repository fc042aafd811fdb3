import javax.microedition.lcdui.Graphics;

/**
 * One cell drawn from sheet images: a 13x18 body, a 4x6 overlay chosen by type, and a marker
 * chosen by direction. The type must be 0 to 12 and the direction 0 to 3.
 */
public final class SpriteFrame {


    public SpriteFrame(int type, int direction, boolean flipped) {
        this.type=type;
        this.direction=direction;
        this.mirrored=flipped;
       
        anim=mapFrame(this.type);
    }

    /**
     * Each clip and drawImage pair copies one region: the clip is the target and the sheet is
     * shifted by the region's origin. Anchor 20 is TOP|LEFT. The clip is left on the last region,
     * so callers set their own afterwards.
     */
    final void draw(Graphics g, int x ,int y)  {
        // A mirrored cell draws only the body at the sheet origin, with no overlay or marker.
        if(mirrored){
            g.setClip(x,y,clipSize[2] ,clipSize[3]);
            g.drawImage(ResourceLoader.getImage( (byte)3 ),x-clipSize[0],y-clipSize[1] ,20);
        }else
        {
        g.setClip(x,y,clipOffset[2],clipOffset[3]);
        g.drawImage(ResourceLoader.getImage( (byte)3 ),x-clipOffset[0],y-clipOffset[1] ,20);
        // Type 9 draws two overlays side by side, taking entries 2 and 3 of its row for the
        // second.
        if(type==9){
            g.setClip(x+1,y+1,4,6);
            g.drawImage(ResourceLoader.getImage((byte)0),x+1-frameRegions[type][mirrorIndex[direction]][0],y+1-frameRegions[type][mirrorIndex[direction]][1] ,20);
            int x1=x+1+4;
            g.setClip(x1,y+1,4,6);
            g.drawImage(ResourceLoader.getImage((byte)0),x1-frameRegions[type][mirrorIndex[direction]+2][0],y+1-frameRegions[type][mirrorIndex[direction]+2][1] ,20);

        }
        else
        {
            g.setClip(x+1,y+1,4,6);
        // Types 1 to 8 take their overlay from image 0, and the others from image 3.
        g.drawImage(ResourceLoader.getImage(( (type>=1)&&(type<=8))?(byte)0:(byte)3)
                ,x+1-frameRegions[type][ mirrorIndex[direction] ][0] ,y+1-frameRegions[type][ mirrorIndex[direction] ][1],20);
        }
        // The marker sits bottom-right with a 2 pixel margin. For direction 0 (7x8) it lands at
        // x+4, y+8 and ends at x+11, y+16.
        int x2=x+13-3-spriteRegions[direction][2]+1;
        int y2=y+18-3-spriteRegions[direction][3]+1;
        g.setClip(x2,y2,spriteRegions[direction][2],spriteRegions[direction][3]);
        g.drawImage(ResourceLoader.getImage((byte)3),x2-spriteRegions[direction][0 ],y2-spriteRegions[direction][1] ,20);
        
        }
        
    }
    int type;
    int anim;
    int direction;
    boolean mirrored=false;
    /**
     * Directions 0 and 3 use the first overlay entry of a row, and 1 and 2 the second.
     */
    final static byte[] mirrorIndex = new byte[]{
        0,
        1,
        1,
        0
    };
    final static int[] clipOffset=new int[]{
      13,0,
      13,18  
    };
    final static int[] clipSize=new int[]{
      0,0,
      13,18  
    };
    /**
     * Rows are indexed by type and give source x, y. Only the first two numbers are read, since
     * draw fixes the size at 4x6.
     */
    final static int[][][] frameRegions={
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
     * For each direction: the source x, y, width and height of the marker in image 3.
     */
    final static byte[][]  spriteRegions={
        {49,0,7,8},
        {57,11,7,7},
        {26,12,7,6},
        {42,0,7,7}
    };
    /**
     * Types 1 to 8 map to type+1, 9 to 12 share 10, 0 gives 11, and anything else gives 0.
     */
    final static int mapFrame(int type)
    {
        switch(type)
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
