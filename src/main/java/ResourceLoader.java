/*
 * Loads the game's images and text from packed resources into static arrays, which the rest of the
 * game reads through static getters. The constructor reads /lang1.pak into strings and menuLabels.
 * loadImages then reads /r.pak into images, puts background 0 in slot 7 and reads /lang2.pak last.
 * It wraps every text with BlackjackCanvas.font, so that font must be set beforehand.
 * getLevelBackground keeps one level background cached and reloads it from /bg.pak only when the
 * level worked out from the points changes.
 */
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class ResourceLoader {

    public ResourceLoader() throws Exception {
    	 
    	loadStrings();
	

    }

    public final void loadImages() throws Exception {
       
            
            images=new Image[8];
            DataInputStream dataInputStream=null;
            try{
		dataInputStream = new DataInputStream((this.getClass()).getResourceAsStream("/r.pak")); 

       			
		// Each entry in the pack is a 4-byte length followed by that many bytes of encoded image,
		// stored in order from slot 0. Slot 7 is overwritten afterwards by the level-0 background.
		byte count=dataInputStream.readByte() ;

		for(byte i=0; i<count; i++)
		{
                    int imageLength=dataInputStream.readInt();
			  byte[] dataBuffer=new byte[imageLength];
			 dataInputStream.readFully(dataBuffer,0,dataBuffer.length);
                Image dataImage=Image.createImage(dataBuffer,0,dataBuffer.length);
   		images[i]=dataImage;

			
		}

               dataInputStream.close();
                System.gc();
                images[7]=loadBackground((byte)0);
                System.gc();
            }
            catch(Exception e)
            {}
            // This sits outside the try, so the text is still loaded when image loading fails.
            loadLanguageLines();
        
        }


    public static final Image getImage(byte index) {
        return images[index];
    }

    public static final Image getLevelBackground(int points) {
                int cLevel=0;
                // The scan runs from the highest threshold down and stops at the first one
                // reached. For 1000 points it skips 1600 and 1200 and stops at 900, giving level
                // 2. Anything below 500 keeps level 0, the same as 500 to 699.
                for(int i=levelThresholds.length-1;i>=0;i--)
                {
                   if(points>=levelThresholds[i])
                   {
                       cLevel=i;
                       break;
                   }
                }
                
        
        // The cached image is returned as long as the level is unchanged, so a bg.pak read happens
        // only on a level change.
        if(currentLevel==cLevel)
        {
            return currentImage;
        }
        else
        {
              // The old image is released before the new one is decoded, so the two are never held
              // together.
              currentImage=null;
                System.gc();
                
        try{
            // No sound plays on the first load, when currentLevel is still -1. Reaching level 4
            // plays sound 4, going down plays 3 and going up plays 2.
            if(currentLevel!=-1)
            {
                  if(cLevel==4)
                BlackjackCanvas.sounds.play((byte)4);
                else if(cLevel<currentLevel)
                BlackjackCanvas.sounds.play((byte)3);
                else if(cLevel>currentLevel)
                BlackjackCanvas.sounds.play((byte)2);
            }
            // The level is recorded before loading. Because loadBackground returns null on
            // failure, a failed load caches null for that level.
            currentLevel=cLevel;
		// Background numbers are offset by one, because number 0 is the table background kept in
		// images[7].
		currentImage=loadBackground((byte)(cLevel+1));
                
                System.gc();
                
            }
            catch(Exception e)
            {
                System.out.println("e  "+e);
            }
        return currentImage;
        }
    }
    static int currentLevel=-1;
    static Image[] images;
    static Image currentImage;
   

    static final String getString(byte index) {
        return strings[index];
    }

    static final String[] getStringArray(byte index) {
        return groupedLines[index];
    }

    // picks one of the pages of the given group at random
    static final String[] getRandomStrings(byte group) {
        int pick=BlackjackCanvas.randomInt(pageLines[group].length);
        return pageLines[group][pick];
    }

    public static final Image loadBackground(byte level) {
        
        DataInputStream dataInputStream=null;
          Image dataImage=null;
      try{
		 // Layout: a count byte, then that many 9-byte entries (level byte, offset int, length
		 // int), then the image data. The offset counts from the end of the index, so the code
		 // skips offset bytes and then reads length bytes. For an entry with offset 3000 and
		 // length 800, the data starts 3000 bytes after the index. If no entry matches, both
		 // values stay 0 and an empty buffer goes to createImage. Any exception leaves null as the
		 // result.
		 dataInputStream = new DataInputStream( "s".getClass().getResourceAsStream("/bg.pak"));
                  int offSet=0;
                  int length=0;
                  byte count=dataInputStream.readByte() ;		
                for(byte i=0; i<count; i++)
		{
                    byte lev=dataInputStream.readByte() ;
                    if(lev==level)
                    {
                       offSet=dataInputStream.readInt();
                       length=dataInputStream.readInt();
                    }
                    else
                    {
                        dataInputStream.readFully(new byte[4+4]);
                    }
                }    
                dataInputStream.readFully(new byte[offSet]);
                byte[] dataBuffer=new byte[ length ];
		 dataInputStream.readFully ( dataBuffer,0 ,dataBuffer.length); 
                dataInputStream.close();

               System.gc();
          
             dataImage=Image.createImage (dataBuffer,0,dataBuffer.length );
      }
      catch(Exception e)
      {}

  return dataImage;
    }
     
    /**
     * This must stay ascending, since getLevelBackground scans from the end and takes the first
     * threshold reached. Five thresholds give levels 0 to 4.
     */
    static final int[] levelThresholds={500,700,900,1200,1600};
  
    public final void loadStrings() throws Exception {
  
    DataInputStream dataInputStream=null;
  	dataInputStream = new DataInputStream((this.getClass()).getResourceAsStream("/lang1.pak") );

		// Layout: one unused byte, the UTF language name, a count byte and that many UTF strings.
		// The first six strings become menuLabels, so the file must hold at least six.
		dataInputStream.readByte() ;
		languageName=dataInputStream.readUTF();
		
		byte count=dataInputStream.readByte() ;	
		strings=new String[count];
			for(int i=0; i<count; i++)
		{    
                    strings[i] = dataInputStream.readUTF();
		}
		
              menuLabels=new String[6];
              menuLabels[0]=strings[0];
              menuLabels[1]=strings[1];
 menuLabels[2]=strings[2];
               menuLabels[3]=strings[3];
               menuLabels[4]=strings[4];
                menuLabels[5]=strings[5];
               
                dataInputStream.close();
                
    }
    
      
    public final void loadLanguageLines() throws Exception {
      
    DataInputStream dataInputStream=null;
  	// Layout: an intro text, a hint text, a group count byte with that many texts, then exactly
  	// seven groups, each a count byte followed by that many texts. Every text is wrapped on
  	// loading.
  	dataInputStream = new DataInputStream((this.getClass()).getResourceAsStream("/lang2.pak") );

              introLines=  wrapText(dataInputStream.readUTF (),BlackjackCanvas.font);
              hintLines=  wrapText(dataInputStream.readUTF (),BlackjackCanvas.font);
               groupedLines=new String[dataInputStream.readByte()][];
              for(int i=0;i<groupedLines.length;i++){
              groupedLines[i]=wrapText(dataInputStream.readUTF (),BlackjackCanvas.font);
              }
          
              for(int i=0;i<7;i++){
              pageLines[i]=new String[dataInputStream.readByte()][];
              for(int j=0;j<pageLines[i].length;j++){   
                  pageLines[i][j]=wrapText(dataInputStream.readUTF (),BlackjackCanvas.font);
              }
              }
              
                dataInputStream.close();
                
    }
    static String languageName ;
    static String []introLines;
    static String []hintLines; 
   static  String []menuLabels;
    static String [] strings; 
   static  String [][]groupedLines; 
   static  String [][][]pageLines=new String[7][][ ]; 
   
 /**
  * Splits text into lines narrower than 128 pixels in the given font. temp holds the line so far,
  * wBuf the current word and cw the pixel width so far. A '\n' always ends a line. A null text
  * gives null, and an empty text gives an empty array.
  */
 public final  String[] wrapText(String text,Font font)
{
    if(text==null)
    {
        return null;
    }
  Vector stringVec =new Vector();
int cw=0;
 StringBuffer temp =new StringBuffer();
 StringBuffer wBuf =new StringBuffer();	
 for (int count=0; count<text.length(); count++)
	  {
char c=text.charAt (count );
boolean newLine=false;
boolean inWord=false;
if (c=='\n')
{
stringVec.addElement(temp.append( wBuf.toString()).toString ());
temp =new StringBuffer();
wBuf =new StringBuffer(); 
cw=0;
newLine=true;
} 
else if (c==' ')
{				
	  // At a space the pending word moves into the line. The space itself is added below only if
	  // it fits.
	  temp.append (wBuf.toString ());
		wBuf =new StringBuffer ();
		
}
else
{
	  wBuf.append ( c+"");
  
	  inWord=true;	
}

// Letters add their width while they wait in wBuf. Spaces are appended straight to temp, so cw
// counts the whole line.
if ((cw+font.charWidth (c) )< 128 )
{
	  if (!newLine && !inWord)
	  {
		  // a space at the start of a line is dropped
		  if (temp.length ()>0 || c!=' ')
		  {
				temp.append (c);	
				cw+=font.charWidth (c);
		  }
		  wBuf =new StringBuffer ();
	  }
	  else
	  {
		  cw+=font.charWidth (c);
	  }
}
else
{
	  // With more than one character already on the line, the line is emitted and the current word
	  // carries over; otherwise the overlong word is cut before the character that does not fit,
	  // which starts the next line.
	  if (temp.length ()>1)
			 {
				    stringVec.addElement(temp.toString ());
				  temp =new StringBuffer ();
			 }
	  else   
	  {
		  stringVec.addElement (wBuf.toString ().substring (0, wBuf.length ()-1));
		  wBuf =new StringBuffer (c+"");
	  }
	  if (!newLine && !inWord && c!=' ')
		  wBuf.append (c);
	  // The width restarts from the carried-over word, which opens the new line.
	  cw=font.stringWidth (wBuf.toString ());
}
}
// The last word and line are flushed here, so text without a trailing newline keeps its final
// line.
if (wBuf.length ()>0)
	temp.append (wBuf.toString ());
if (temp.length ()>0)
	stringVec.addElement(temp.toString ());
Enumeration en=stringVec.elements() ;

String lines[]=new String[stringVec.size ()];
int index=0;
while (en.hasMoreElements())
{
lines[index]=(String)en.nextElement();
index++;
}
return lines;
}
}
