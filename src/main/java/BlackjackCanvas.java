/*
 * Runs a blackjack game on a MIDP Canvas as a frame-driven state machine, where paint both draws
 * the current state and advances it. A background thread calls repaint and serviceRepaints about
 * every 66 ms while the canvas is shown. keyPressed records the latest key in keyCode and
 * gameAction, the active state reads it during paint, and clearInput resets both to -555
 * afterwards. A round runs from betting through dealing, the player's choice, the dealer reveal
 * and the dealer's draws to an outcome state, then a message screen and back to betting. Chip
 * count and sound flag are saved in the record store "bj_rms", and cards come from a static
 * 52-entry deck shuffled in place and read forward by nextCard.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * One instance owns all game state; paint on the UI thread and keyPressed read and write the same
 * fields, with the run thread only triggering repaints.
 */
public final class BlackjackCanvas	extends Canvas
									implements Runnable
{	
	/**
	 * Source rectangle {x, y, width, height} inside image 3; drawNumber clips to the width and
	 * height and offsets the image by x and y so only this region shows.
	 */
	static final int[]				dollarBox					= {52, 9, 4, 8};

	/**
	 * Source rectangle in image 3 for the bottom-left icon; its width also sets where the player's
	 * choice buttons start.
	 */
	static final int[]				bottomBox					= {56, 0, 14, 11};
	
	/**
	 * Source rectangle in image 3 for the icon drawn in the bottom-right corner by drawCornerIcon.
	 */
	static final int[]				cornerBox					= {42, 8, 10, 9};
	
	/**
	 * The four bets laid out as a 2x2 grid, with index = row * 2 + column. Index 0 is also the
	 * least a player must hold to keep playing after a loss.
	 */
	static final int[]				betAmounts					= {10, 30, 50, 100};
	
	/**
	 * Receiver of each opening card in order (0 dealer, 1 player), so the dealer gets the first
	 * card, which addCard creates face down.
	 */
	static final byte[]				dealPattern					= {0, 1, 0, 1};
	
	/**
	 * Source rectangle in image 4 for the chip counters drawn at the top of the screen by
	 * drawChips.
	 */
	static final int[]				chipBox						= {0, 30, 32, 14};
	
	/**
	 * Indexed [button][row][x, y, width, height]; row 0 is the highlighted look and row 1 the
	 * plain one.
	 */
	static final int[][][]			choiceRects					= {{{0, 0, 14, 14}, {0, 14, 14, 14}}, 
																{{14, 0, 11, 14}, {14, 14, 11, 14}},
																{{25, 0, 14, 14}, 	{24, 14, 14, 14}}};
	
	/**
	 * State ids are only compared for equality, so they only need to be distinct.
	 */
	private final static byte		S_LOGO1						= 4, 
									S_LOGO2						= 5, 
									S_LOADING					= 6,
									S_CLICK						= 7, 
									S_MENU						= 15, 
									S_HINT						= 20, 
									S_INTRO						= 25, 
									S_WELCOME					= 35, 
									S_BET						= 40,
									S_DEAL						= 45,
									S_PLAYER_CHOICE				= 50, 
									S_REVEAL					= 51, 
									S_DEALER_CHOICE				= 55, 
									S_PLAYER_DRAW				= 75,
									S_DEALER_BLACKJACK			= 76, 
									S_PLAYER_LOSE				= 80, 
									S_BLACKJACK					= 81, 
									S_PLAYER_WIN				= 85,
									S_DEALER_BUST				= 90, 
									S_PLAYER_BUST				= 95, 
									S_BET_RETURN				= 96, 
									S_WIN						= 100, 
									S_LOSE						= 105, 
									S_PAUSE						= 110;
	
	/**
	 * Compared against the raw keyCode, not against gameAction.
	 */
	private final static int		SOFT_LEFT					= -21,
									SOFT_RIGHT					= -22;
						
	/**
	 * -555 marks "no key this frame"; keyPressed sets it and clearInput restores it.
	 */
	int									gameAction					= -555;
	
	int									keyCode						= -555;
	
	/**
	 * savedState is the state resumed after the pause screen or the menu's continue entry.
	 */
	byte								state, 
										savedState;
	
	/**
	 * Chosen in the constructor from ResourceLoader.languageName; every text draw and all line
	 * spacing depend on its height.
	 */
	static Font							font						= null;
	
	/**
	 * Toggled by showNotify and hideNotify; run only repaints while it is true, so the game
	 * freezes while hidden.
	 */
	static boolean						shown						= false;

	/**
	 * Frame counter whose meaning depends on the state: a delay before moving on, the blink phase
	 * of a highlighted button, or an index into bobOffsets in the menu.
	 */
	int									timer						= 0;

	Image								background;
	
	/**
	 * selected is the bet grid index in S_BET, the action index in S_PLAYER_CHOICE, or the first
	 * visible line in the scroll lists. dealIndex is the position in dealPattern during S_DEAL.
	 */
	int									selected, 
										dealIndex;
	
	/**
	 * Chips not on the table; a placed bet is subtracted at once and returned or paid in the
	 * outcome states.
	 */
	int									chips						= ResourceLoader.levelThresholds[0];
	
	/**
	 * Current stake, already taken from chips; doubling takes a second stake and doubles this
	 * value.
	 */
	int									bet;
	
	Vector								playerHand					= new Vector(6), 
										dealerHand					= new Vector(6);
	
	int									playerTotal, 
										dealerTotal;
	
	/**
	 * Set when handleInput opens the menu mid-game, so the menu's continue entry returns to
	 * savedState instead of starting a new game.
	 */
	boolean								pendingResume				= false;

	/**
	 * scrollY is the pixel y of the first drawn list line; scrollStep is how far it moves per
	 * frame while a key is held.
	 */
	int									scrollY, 
										scrollStep					= 2;

	int									lineHeight;

	int									menuIndex;
	
	static boolean						soundOn						= true;
	
	/**
	 * Twelve vertical offsets cycled by timer in the menu to move the arrow icons up and back.
	 */
	static final int[]					bobOffsets					= new int[] {0, 1, 2, 3, 4, 5, 5, 4, 3, 2, 1, 0}; 
	
	/**
	 * Lines shown in S_WELCOME and S_BET_RETURN, picked when entering those screens.
	 */
	String[]							messages;

	/**
	 * Outcome of the previous round for choosing messages: -1 none, 0 a loss, 1 a win.
	 */
	byte								lastResult					= -1;
	
	/**
	 * Set only when the dealer has blackjack, so the loss screen uses its own message set; cleared
	 * by resetHand.
	 */
	boolean								lost						= false;
	
	// each entry is rank * 10 + suit
	static int[]						deck						= new int[52];
	
	/**
	 * Index of the next card in deck; shuffleDeck resets it to 0.
	 */
	int									deckPos;

	Image								logo;
	
	static SoundPlayer					sounds;
	
	ResourceLoader						resources;
	
	long								frameStart;
	
	/**
	 * Shared read/write buffer for the progress record; saveProgress fills only the first three
	 * bytes.
	 */
	byte[]								recordBuffer				= new byte[5];
	
	
	/**
	 * Any exception during setup is printed and ends the game through showEndAd instead of
	 * propagating.
	 */
	public BlackjackCanvas(GameMidlet gameMidlet)
					throws Exception
	{
		super();
		try
		{	
			setFullScreenMode(true);
			
			resources = new ResourceLoader();
			
			// A null language name falls back to the medium font, the same as "2" or any unlisted
			// value.
			if(ResourceLoader.languageName == null || ResourceLoader.languageName.equals("2"))
			{
				font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
			}
			else if(ResourceLoader.languageName.equals("1"))
			{
				font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			}
			else if(ResourceLoader.languageName.equals("3"))
			{
				font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
			}
			else
			{
				font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
			}
			
			// Drops the line height by one when it is odd, since drawScrollList moves 2 pixels per
			// frame and only advances a line when scrollY lands exactly on the list top; a
			// 13-pixel font is laid out on 12-pixel lines.
			lineHeight = font.getHeight();
			if(lineHeight % scrollStep != 0)
			{
				lineHeight = font.getHeight() - 1;
			}
			
			midlet = gameMidlet;
			
			// state is still 0 here, so setState runs S_LOGO1's (empty) setup and the first frame
			// shows the first logo.
			setState(S_LOGO1);
			
			// The loop keeps running while thread is non-null.
			thread = new Thread(this);
			thread.start();
		}
		catch (Exception e)
		{
			System.out.println("Error cons canvas " + e);
			gameMidlet.showEndAd();
		}
	}
	
	
	/**
	 * Called after most frames so a single key press is handled once.
	 */
	final void clearInput()
	{	
		keyCode = -555;
		gameAction = -555;
	}

	
	Thread thread = null;
	
	
	public final void run()
	{
		// Holds roughly 15 frames per second: a frame that took 20 ms sleeps 46 ms, and one taking
		// more than 61 ms only yields.
		while(thread != null)
		{
			try
			{
				frameStart = System.currentTimeMillis();
				
				if(shown)
				{
					repaint();
					serviceRepaints();
				}
				
				// frameStart is reused to hold the elapsed time of this frame.
				frameStart = System.currentTimeMillis()-frameStart;
				
				if((66-frameStart) < 5)
				{
					Thread.yield();
				}
				else
				{
					Thread.sleep(66-frameStart);
				}
			}
			catch (Exception e)
			{
				System.out.println("error in run:" + e);
				// Any failure in the loop ends the game and stops the thread by returning.
				midlet.showEndAd();
				
				return;
			}
		}
	}
	

	static Random random = new Random(System.currentTimeMillis());

	
	/**
	 * Each call draws one frame and advances the state machine by at most one step. Exceptions are
	 * printed and swallowed, so a failing frame is skipped and the loop carries on.
	 */
	public final void paint(Graphics g)
	{	
			try
			{
		clipScreen(g);

		switch(state)
		{
			case S_LOGO1:
			case S_LOGO2:
			{
				// Each logo image is loaded on first use and dropped on leaving, so only one is
				// held at a time.
				if(logo == null)
				{
					logo = Image.createImage(state == S_LOGO1 ? "/logo1.png" : "/logo2.png");
				}
				
				g.setColor(0xffffff);
				g.fillRect(0, 0, 128, 116);
				g.drawImage(logo, 64, 58, Graphics.HCENTER | Graphics.VCENTER);
				
				timer++;

				// A key press or 11 frames ends each logo screen.
				if(keyCode != -555 || timer > 10)
				{
					timer = 0;
					logo = null;
					System.gc();
					
					if(state == S_LOGO1)
					{
						setState(S_LOGO2);
					}
					else
					{
						// The loading text is drawn in this frame because the next paint does the
						// blocking load without drawing anything.
						setState(S_LOADING);
						g.setColor(0xFFFFFF);
						g.fillRect(0, 0, 128, 116);
						g.setColor(0);
						g.drawString(ResourceLoader.getString((byte) 17), 64, 53, Graphics.TOP | Graphics.HCENTER);
					}
				}
				
				clearInput();
				
				break;	
			}
			case S_LOADING:
			{
				// Loading runs once: images, saved progress, the deck and the sound player, then
				// the title screen waits for a key.
				resources.loadImages();
				
				loadProgress();
				
				// Builds the deck as rank * 10 + suit, with rank 0..12 and suit 0..3; for example
				// rank 12, suit 3 goes to index 51 as 123.
				for (int i = 0; i < 13; i++)
				{
					for(int j = 0; j < 4; j++)
					{
						deck[i*4+j] = i*10+j;
					}
				}
				
			
				shuffleDeck();
				
				// sounds stays null until here, so code running before loading must not use it.
				sounds = new SoundPlayer();

				sounds.play((byte) 5);

				setState(S_CLICK);

				break;
			}
			case S_CLICK:
			{
				g.drawImage(ResourceLoader.getImage((byte) 7), 0, 0, Graphics.TOP | Graphics.LEFT);

				if(keyCode != -555)
				{
					setState(S_MENU);
				}
				
				break;
			}
			case S_MENU:
			{
				g.drawImage(ResourceLoader.getImage((byte) 7), 0, 0, Graphics.TOP | Graphics.LEFT);
				
				String menuItem = null;
				
				// menuIndex wraps within menuLabels; the actions below handle indexes 0 to 5.
				menuItem = ResourceLoader.menuLabels[menuIndex];
				
				if(menuIndex == 2)
				{
					menuItem += soundOn ? ResourceLoader.getString((byte) 6) : ResourceLoader.getString((byte) 7);
				}
				
				g.setColor(0);
				g.setFont(font);

				final int anchor = Graphics.TOP | Graphics.HCENTER;
				
				// Draws the label at all eight neighbouring offsets in black, then once in yellow
				// on top, to give it an outline.
				for(int j = -1; j < 2; j++)
				{
					for(int k = -1; k < 2; k++)
					{
						if(j == 0 && k == 0)
						{
							continue;
						}
						g.drawString(menuItem, 86 + j, 78 + k, anchor);
					}
				}
				
				g.setColor(0xFFFF00);
				g.drawString(menuItem, 86, 78, anchor);
				
				// The upper arrow moves up by the offset and the lower one moves down by it, so
				// the two move apart and back together.
				g.setClip(118, 74 - bobOffsets[timer], 7, 4);
				g.drawImage(ResourceLoader.getImage((byte) 1), 118, 74 - bobOffsets[timer], Graphics.TOP | Graphics.LEFT);
				
				// Places the second arrow one font line plus a pixel below the first.
				int y = 74 + (font.getHeight() + 1);
				
				g.setClip(118, y + bobOffsets[timer], 7, 4);
				g.drawImage(ResourceLoader.getImage((byte) 1), 118, y + bobOffsets[timer] - 4, Graphics.TOP | Graphics.LEFT);
				
				timer++;
				
				// Wraps timer after 12 frames so it stays a valid index into bobOffsets.
				if(timer > (bobOffsets.length - 1))
				{
					timer = 0;
				}
				
				if(keyCode == KEY_NUM2 || gameAction == Canvas.UP)
				{
					menuIndex--;
					if(menuIndex < 0)
					{
						menuIndex = ResourceLoader.menuLabels.length - 1;
					}
				}
				else if(keyCode == KEY_NUM8 || gameAction == Canvas.DOWN)
				{
					menuIndex++;
					if(menuIndex > (ResourceLoader.menuLabels.length -  1))
					{
						menuIndex = 0;
					}
				}
				else if(keyCode == KEY_NUM5 || gameAction == Canvas.FIRE || keyCode == SOFT_LEFT)
				{
					// Index 0 starts a new game with starting chips, 1 continues, 2 toggles sound,
					// 3 and 4 open the text screens, 5 saves and exits.
					if(menuIndex == 2)
					{
						soundOn = !soundOn;
						
						if(!soundOn)
						{
							sounds.stop();
						}
						else
						{
							sounds.play((byte) 5);
						}
					}
					else if(menuIndex == 5)
					{
						sounds.release();
						
						saveProgress();
						
						midlet.showEndAd();
						
						// Returns at once so the input is not cleared after the game has been
						// closed.
						return;
					}
					else if(menuIndex == 0)
					{
						sounds.play((byte) 0);
						pendingResume = false;
						this.chips = ResourceLoader.levelThresholds[0];
						setState(S_WELCOME);
					}
					else if(menuIndex == 1)
					{
						sounds.play((byte) 0);
						
						if(pendingResume)
						{
							// Sets state directly so no setState setup runs and the interrupted
							// hand resumes exactly as it was.
							this.state = savedState;
							pendingResume = false;
						}
						else
						{
							setState(S_WELCOME);
						}
					}
					else if(menuIndex == 3)
					{
						setState(S_INTRO);
					}
					else if(menuIndex == 4)
					{
						setState(S_HINT);
					}
				}
				else if(keyCode == -1001)
				{
					// Same exit path as menu entry 5, but breaks so clearInput still runs.
					sounds.release();

					saveProgress();
					
					midlet.showEndAd();
					
					break;
				}
				
				clearInput();
				
				break;
			}
			case S_INTRO:	
	
				// Input is not cleared here; keyReleased clears it, so holding a key keeps the
				// list scrolling every frame.
				drawScrollList(g, ResourceLoader.getString((byte) 3), ResourceLoader.introLines, Graphics.LEFT | Graphics.TOP);
				
				
				if((keyCode == SOFT_LEFT || keyCode == -1001))
				{
					setState(S_MENU);
				}
				
				break;
			case S_HINT:
		
				drawScrollList(g, ResourceLoader.getString((byte) 4), ResourceLoader.hintLines, Graphics.HCENTER | Graphics.TOP);
				
				if((keyCode == SOFT_LEFT || keyCode == -1001))
				{
					setState(S_MENU);
				}
				
				break;
			
			case S_WELCOME:

				// Shows the messages picked by setState(S_WELCOME) for 11 frames, then moves to
				// betting.
				g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);

				drawMessages(g, messages);
				
				timer++;
				
				if(timer > 10)
				{
					timer = 0;
					
					setState(S_BET);
				}

				break;
				
			case S_BET:
			{
				g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);

				g.drawImage(ResourceLoader.getImage((byte) 2), 0, 115, Graphics.BOTTOM | Graphics.LEFT);
				
				drawMessages(g, ResourceLoader.getStringArray((byte) 0));

				boolean sel = false;
				
				timer++;
				
				// Blink cycle: the highlight is off while timer is 1 or 2 and on from 3 to 5, then
				// restarts at 0. Moves set timer to 3 so the new choice lights up at once.
				if(timer > 2)
				{
					sel = true;
					
					if(timer > 5)
					{
						timer = 0;
					}
				}
				
				int x = 26;
				int y = 57;
				
				drawButtonWithValue(g, x, y, betAmounts[0], selected == 0 ? sel : false);
				x += 32 + 11; 
				drawButtonWithValue(g, x, y, betAmounts[1], selected == 1 ? sel : false);
				
				// Bets above the chip count get image 5 drawn over them; the smallest bet has no
				// such check.
				if(chips < betAmounts[1])
				{
					clipScreen(g);
					g.drawImage(ResourceLoader.getImage((byte) 5), x + 16, y + 7, Graphics.VCENTER | Graphics.HCENTER);
				}
				
				x = 26;
				y = 82;
				
				drawButtonWithValue(g, x, y, betAmounts[2], selected == 2 ? sel : false);
				
				if(chips < betAmounts[2])
				{
					clipScreen(g);
					g.drawImage(ResourceLoader.getImage((byte) 5), x + 16, y + 7, Graphics.VCENTER | Graphics.HCENTER);
				}
				
				x += 32 + 11;
				
				drawButtonWithValue(g, x, y, betAmounts[3], selected == 3 ? sel : false);
				
				if(chips < betAmounts[3])
				{
					clipScreen(g);
					g.drawImage(ResourceLoader.getImage((byte) 5), x + 16, y + 7, Graphics.VCENTER | Graphics.HCENTER);
				}
				
				drawChips(g, false);
				drawBottomBar(g);
				drawCornerIcon(g);

				// Moves within the 2x2 grid only onto bets the chips cover; with selected 1 (30),
				// down goes to 3 (100) only if chips are at least 100.
				if(keyCode == KEY_NUM2 || gameAction == Canvas.UP)
				{
					final int row = selected / 2;
					
					if(row > 0)
					{
						int above = selected - 2;
						if(chips >= betAmounts[above])
						{
							timer = 3;
							selected = above;
						}
					}
				}
				else if(keyCode == KEY_NUM8 || gameAction == Canvas.DOWN)
				{
					final int row = selected / 2;
					
					if(row <= 0)
					{
						int below = selected + 2;
						if(chips >= betAmounts[below])
						{
							timer = 3;
							selected = below;
						}
					}
				}
				else if(keyCode == KEY_NUM4 || gameAction == Canvas.LEFT)
				{
					final int column = selected % 2;
					if(column > 0)
					{
						if(chips >= betAmounts[selected - 1])
						{
							timer = 3;
							selected -= 1;
						}
					}
				}
				else if(keyCode == KEY_NUM6 || (gameAction == Canvas.RIGHT && keyCode != SOFT_RIGHT))
				{
					final int column = selected % 2;
					if(column < 1)
					{
						if(chips >= betAmounts[selected + 1])
						{
							timer = 3;
							selected += 1;
						}
					}
				}
				else if(keyCode == KEY_NUM5 || gameAction == Canvas.FIRE)
				{
					sounds.play((byte) 0);

					bet = betAmounts[selected];

					// The stake leaves chips when placed; the outcome states give it back as
					// needed.
					chips -= bet;

					setState(S_DEAL);
				}
				
				// Runs after the state's own keys so the soft keys and -1001 pause or open the
				// menu.
				handleInput();
				
				clearInput();
				
				break;
			}

			case S_DEAL:	

				g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
				
				g.drawImage(ResourceLoader.getImage((byte) 2), 0, 115, Graphics.BOTTOM | Graphics.LEFT);

				drawMessages(g, ResourceLoader.getStringArray((byte) 1));
				
				drawChips(g, false);
				drawChips(g, true);
				drawBottomBar(g);
				drawCornerIcon(g);
				drawHands(g);
				
				// Deals one card every 11 frames in dealPattern order; once all four are out, the
				// next frame moves to the player's choice.
				if(dealIndex > (dealPattern.length - 1))
				{
					dealIndex = 0;
					
					setState(S_PLAYER_CHOICE);
				}
				else
				{
					timer++;
					
					if(timer > 10)
					{
						sounds.play((byte) 1);
						
						timer = 0;
						
						addCard(dealPattern[dealIndex]);
						dealIndex++;
					}
				}

				handleInput();
				
				clearInput();
				
				break;	

			case S_PLAYER_CHOICE:	
			{
				g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
				
				g.drawImage(ResourceLoader.getImage((byte) 2), 0, 115, Graphics.BOTTOM | Graphics.LEFT);

				drawMessages(g, ResourceLoader.getStringArray((byte) 2));
				
				drawChips(g, false);
				drawChips(g, true);
				drawBottomBar(g);
				drawCornerIcon(g);
				
				drawHands(g);
				
				// A two-card 21 skips the choice and goes straight to the blackjack screen.
				if(playerTotal == 21 && (playerHand.size() == 2))
				{
					setState(S_BLACKJACK);
					
					break;
				}
				
				// A hit that goes over 21 is caught here on the following frame.
				if(playerTotal > 21)
				{
					setState(S_PLAYER_BUST);
					
					break;
				}
				
				// Buttons start 8 pixels past the bottom-left icon and are spaced by each button's
				// width plus 3; after the third, x is where the selected action's label goes.
				int x = bottomBox[2] + 8; 
				final int xInc = 3;
				
				timer++;
				
				boolean sel = false;
				
				if(timer > 2)
				{
					sel = true;
					
					if(timer > 5)
					{
						timer = 0;
					}
				}

				// doubling is only offered on the first two cards when the chips allow it
				if(playerHand.size() == 2 && (chips - bet) >= 0)
				{
					// Selection index and sprite index differ: selection 0 (double) uses
					// choiceRects[2], 1 (hit) uses choiceRects[0], 2 (stand) uses choiceRects[1].
					drawChoice(g, x, 101, selected == 0 ? sel : false, 2);
				}
				
				// x always advances past the double button's slot, even when it is not drawn.
				x += choiceRects[2][0][2] + xInc;
				
				drawChoice(g, x, 101, selected == 1 ? sel : false, 0);
				
				x += choiceRects[0][0][2] + xInc;
				
				drawChoice(g, x, 101, selected == 2 ? sel : false, 1);
				
				x += choiceRects[1][0][2] + xInc;
				
				g.setColor(0xebf516);
				g.setFont(font);
				
				clipScreen(g);
				
				switch(selected)
				{
					case 0:
						g.drawString(ResourceLoader.getString((byte) 9), x, 101, Graphics.TOP | Graphics.LEFT);
					break;
					case 1:
						g.drawString(ResourceLoader.getString((byte) 10), x, 101, Graphics.TOP | Graphics.LEFT);
					break;
					case 2:
						g.drawString(ResourceLoader.getString((byte) 11), x, 101, Graphics.TOP | Graphics.LEFT);
					break;
				}
				
				// Left and right wrap over 0..2 when doubling is offered and over 1..2 when it is
				// not.
				if(keyCode == KEY_NUM4 || gameAction == Canvas.LEFT)
				{
					timer = 3;
					
					selected--;
					
					if(playerHand.size() == 2 && (chips - bet) >= 0)
					{
						if(selected < 0)
						{
							selected = 2;
						}
					}
					else
					{
						if(selected < 1)
						{
							selected = 2;
						}
					}
				}
				else if(keyCode == KEY_NUM6 || (gameAction == Canvas.RIGHT && keyCode != SOFT_RIGHT))
				{
					timer = 3;
					
					selected++;
					
					if(playerHand.size() == 2 && (chips - bet) >= 0)
					{
						if(selected > 2)
						{
							selected = 0;
						}
					}
					else
					{
						if(selected > 2)
						{
							selected = 1;
						}
					}
				}
				else if(keyCode == KEY_NUM5 || gameAction == Canvas.FIRE)
				{
					switch(selected)
					{
						case 0:
							sounds.play((byte) 1);

							// Doubling takes a second stake and deals exactly one card: with chips
							// 100 and bet 50, chips become 50 and bet 100.
							chips -= bet;
							bet *= 2;
							
							addCard((byte) 1);

							if(playerTotal > 21)
							{
								setState(S_PLAYER_BUST);
							}
							else
							{
								setState(S_REVEAL);
							}
						break;
						case 1:
							sounds.play((byte) 1);
							
							// A hit stays in this state; the bust and blackjack checks at the top
							// run on the next frame.
							addCard((byte) 1);
						break;
						case 2:
							sounds.play((byte) 0);

							setState(S_REVEAL);
						break;
					}
				}
				
				
				handleInput();
				
				clearInput();
				
				break;	
			}

			case S_REVEAL:	
			{
				g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
				g.drawImage(ResourceLoader.getImage((byte) 2), 0, 115, Graphics.BOTTOM | Graphics.LEFT);
				
				drawMessages(g, ResourceLoader.getStringArray((byte) 3));
				
				drawChips(g, false);
				drawChips(g, true);
				drawBottomBar(g);
				drawCornerIcon(g);
				
				drawHands(g);
				
				timer++;
				
				// After 11 frames the dealer's hidden card is turned up and dealerTotal is
				// recomputed to include it.
				if(timer > 10)
				{
					timer = 0;
					
					// turn the dealer's hidden first card face up
					SpriteFrame cardFirst = (SpriteFrame)(dealerHand.elementAt(0));
					cardFirst.faceDown = false;
					
					dealerTotal = handTotal((byte) 0);
					
					setState(S_DEALER_CHOICE);
				}
				
				handleInput();
				
				clearInput();
				
				break;
			}

			case S_DEALER_CHOICE:	
					
				g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
				g.drawImage(ResourceLoader.getImage((byte) 2), 0, 115, Graphics.BOTTOM | Graphics.LEFT);

				drawChips(g, false);
				drawChips(g, true);
				drawBottomBar(g);
				drawCornerIcon(g);
				
				drawHands(g);

				// The dealer keeps drawing every 11 frames until reaching 17 or more, then the
				// totals decide; for example, dealer 10 + 7 = 17 against player 19 goes to
				// S_PLAYER_WIN.
				if(dealerTotal == 21)
				{
					// A two-card dealer 21 is dealer blackjack; a longer 21 equal to the player's
					// total counts as a player win when the player holds two cards, otherwise as a
					// push.
					if(dealerHand.size() == 2)
					{
						setState(S_DEALER_BLACKJACK);
					}
					else if(dealerTotal == playerTotal)
					{
						if(playerHand.size() == 2)
						{
							setState(S_PLAYER_WIN);
						}
						else
						{
							setState(S_PLAYER_DRAW);
						}
					}
					else if(dealerTotal > playerTotal)
					{
						setState(S_PLAYER_LOSE);
					}
				}
				else if(dealerTotal > 21)
				{
					setState(S_DEALER_BUST);
				}
				else if(dealerTotal >= 17)
				{	
					if(dealerTotal == playerTotal)
					{
						setState(S_PLAYER_DRAW);
					}
					else if(dealerTotal > playerTotal)
					{
						setState(S_PLAYER_LOSE);
					}
					else
					{
						setState(S_PLAYER_WIN);
					}
				}
				else 
				{
					timer++;
					
					if(timer > 10)
					{
						sounds.play((byte) 1);
						
						timer = 0;
						
						addCard((byte) 0);
					}
				}
				
				handleInput();
				
				clearInput();
				
				break;

			case S_PLAYER_DRAW:	
	
				g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
				g.drawImage(ResourceLoader.getImage((byte) 2), 0, 115, Graphics.BOTTOM | Graphics.LEFT);
				
				drawMessages(g, ResourceLoader.getStringArray((byte) 4));
				
				drawChips(g, false);
				drawChips(g, true);
				drawBottomBar(g);
				drawCornerIcon(g);
				
				drawHands(g);
				
				// After 21 frames the stake is returned and the win/loss streak is forgotten.
				timer++;
				
				if(timer > 20)
				{
					chips += bet;
					
					bet = 0;

					timer = 0;
					
					lastResult = -1;
					
					// Reshuffles once more than 42 cards have been dealt, so at most 9 are left
					// unused.
					if(deckPos > 42)
					{
						shuffleDeck();
					}
					
					setState(S_BET);
				}
				
				handleInput();
				
				clearInput();
				
				break;

			case S_DEALER_BLACKJACK:

				g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
				g.drawImage(ResourceLoader.getImage((byte) 2), 0, 115, Graphics.BOTTOM | Graphics.LEFT);

				drawMessages(g, ResourceLoader.getStringArray((byte) 7));

				drawChips(g, false);
				drawChips(g, true);
				drawBottomBar(g);
				drawCornerIcon(g);
				
				drawHands(g);

				timer++;

				if(timer > 20)
				{
					timer = 0;
					
					// A player two-card 21 against dealer blackjack is a push; anything else loses
					// and marks the hand as lost to blackjack.
					if(playerHand.size() == 2 && playerTotal == dealerTotal)
					{
						setState(S_PLAYER_DRAW);
					}
					else
					{
						lost = true;
						setState(S_PLAYER_LOSE);
					}
				}
				
				handleInput();
				
				clearInput();
				
				break;
			
			case S_DEALER_BUST:	
					
				g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
				g.drawImage(ResourceLoader.getImage((byte) 2), 0, 115, Graphics.BOTTOM | Graphics.LEFT);
				
				drawMessages(g, ResourceLoader.getStringArray((byte) 6));
				
				drawChips(g, false);
				drawChips(g, true);
				drawBottomBar(g);
				drawCornerIcon(g);
				
				drawHands(g);
				
				timer++;
				
				if(timer > 20)
				{
					timer = 0;
					
					// A dealer bust always pays through the normal win screen after 21 frames.
					setState(S_PLAYER_WIN);
				}
				
				handleInput();
				
				clearInput();
				
				break;

			case S_PLAYER_LOSE:	
			{
				g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
				g.drawImage(ResourceLoader.getImage((byte) 2), 0, 115, Graphics.BOTTOM | Graphics.LEFT);
				
				drawMessages(g, ResourceLoader.getStringArray((byte) 9));
				
				drawChips(g, false);
				drawChips(g, true);
				drawBottomBar(g);
				drawCornerIcon(g);
				
				drawHands(g);
				
				timer++;
				
				if(timer > 20)
				{
					timer = 0;
					
					// The stake is already gone; if what remains is below the smallest bet the
					// game ends on S_LOSE and chips go back to the starting amount.
					if(chips < betAmounts[0])
					{
						chips = ResourceLoader.levelThresholds[0];
						setState(S_LOSE);
					}
					else
					{
						if(lost)
						{
							messages = ResourceLoader.getRandomStrings((byte) 3);
						}
						else
						{
							// a loss right after another loss picks a different message set
							boolean firstInRow = lastResult == 1 || lastResult == -1;
							// The first loss after a win or at the start uses message set 1 and
							// records the loss; a repeated loss uses set 2.
							if(firstInRow)
							{
								lastResult = 0;
							}
							messages = ResourceLoader.getRandomStrings(firstInRow ? (byte) 1 : (byte) 2);
						}
						
						setState(S_BET_RETURN);
					}
					
					bet = 0;
					
					// Runs after bet is zeroed, so the background is chosen from chips alone.
					updateBackground();
				}
				
				handleInput();
				
				clearInput();
				
				break;
			}

			case S_BLACKJACK:	
									
				g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
				g.drawImage(ResourceLoader.getImage((byte) 2), 0, 116, Graphics.BOTTOM | Graphics.LEFT);
				
				drawMessages(g, ResourceLoader.getStringArray((byte) 8));
				
				drawChips(g, false);
				drawChips(g, true);
				drawBottomBar(g);
				drawCornerIcon(g);
				
				drawHands(g);
				
				timer++;
				
				if(timer > 20)
				{
					timer = 0;
					
					// The hand still goes to the reveal so the dealer's hole card is checked;
					// payment happens in S_PLAYER_WIN or the dealer blackjack path.
					setState(S_REVEAL);
				}
				
				handleInput();
				
				clearInput();
				
				break;
			
			case S_PLAYER_WIN:	
			{
				g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
				g.drawImage(ResourceLoader.getImage((byte) 2), 0, 115, Graphics.BOTTOM | Graphics.LEFT);
				
				drawMessages(g, ResourceLoader.getStringArray((byte) 10));
				
				drawChips(g, false);
				drawChips(g, true);
				drawBottomBar(g);
				drawCornerIcon(g);
				
				drawHands(g);
				
				timer++;
				
				if(timer > 20)
				{
					timer = 0;
					
					// a win right after another win picks a different message set
					boolean firstInRow = lastResult == 0 || lastResult == -1;
					// The first win after a loss or at the start records the win and uses message
					// set 4; a repeated win uses set 5.
					if(firstInRow)
					{
						lastResult = 1;
					}
					
					// A two-card 21 pays 2.5 times the stake with integer division: bet 50 gives
					// 125, bet 30 gives 75. A doubled hand has three cards and never gets this.
					if(playerHand.size() == 2 && playerTotal == 21)
					{
						messages = ResourceLoader.getRandomStrings((byte) 6);
						chips += ((bet * 2) + (bet/2));
					}
					else
					{
						// Returns the stake plus an equal win.
						chips += bet * 2;
						
						messages = ResourceLoader.getRandomStrings(firstInRow ? (byte) 4 : (byte) 5);
					}
					
					bet = 0;
					
					updateBackground();
					
					// Reaching the last level threshold ends the game as a win, and chips go back
					// to the starting amount.
					if(chips >= ResourceLoader.levelThresholds[ResourceLoader.levelThresholds.length - 1])
					{
						chips = ResourceLoader.levelThresholds[0];
						setState(S_WIN);
					}
					else
					{
						setState(S_BET_RETURN);
					}
				}
				
				handleInput();
				
				clearInput();
				
				break;
			}
			
			case S_PLAYER_BUST:
			
				g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
				g.drawImage(ResourceLoader.getImage((byte) 2), 0, 115, Graphics.BOTTOM | Graphics.LEFT);
				
				drawMessages(g, ResourceLoader.getStringArray((byte) 5));
				
				drawChips(g, false);
				drawChips(g, true);
				drawBottomBar(g);
				drawCornerIcon(g);
				
				drawHands(g);
				
				timer++;
				
				if(timer > 20)
				{
					timer = 0;
					
					// A bust always goes through the normal loss screen, which handles the stake
					// and the game-over check.
					setState(S_PLAYER_LOSE);
				}
				
				handleInput();
				
				clearInput();
				
				break;

			case S_BET_RETURN:	
				
				g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
				
				// Shows the messages picked by the outcome state, then returns to betting where
				// setState clears the hands.
				drawMessages(g, messages);
				
				
				drawChips(g, false);
				drawChips(g, true);
				drawBottomBar(g);
				drawCornerIcon(g);
				
				timer++;
				
				if(timer > 20)
				{
					timer = 0;
					
					if(deckPos > 42)
					{
						shuffleDeck();
					}
					
					setState(S_BET);
				}
				
				handleInput();
				
				clearInput();
				
				break;

			case S_WIN:	
				
				g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
				
				// The message shows for the first 10 frames only; after that only the background
				// is drawn until a listed key returns to the menu.
				if(timer < 10)
				{
					drawMessages(g, ResourceLoader.getStringArray((byte) 12));
					
					timer++;
				}
				
				if(keyCode == KEY_NUM5 || gameAction == Canvas.FIRE || keyCode == SOFT_LEFT || keyCode == SOFT_RIGHT)
				{
					sounds.play((byte) 5);
					setState(S_MENU);
				}
				
				break;
				
			case S_LOSE:	
				
				g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);

				drawMessages(g, ResourceLoader.getStringArray((byte) 11));
				
				if(keyCode == KEY_NUM5 || gameAction == Canvas.FIRE || keyCode == SOFT_LEFT || keyCode == SOFT_RIGHT)
				{
					sounds.play((byte) 5);
					setState(S_MENU);
				}
				
				break;
			case S_PAUSE:
				
				clipScreen(g);
				g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
				
				// Any key resumes savedState, and setState skips setup because the current state
				// is S_PAUSE.
				if(keyCode != -555)
				{
					// Returns to the paused state; setup is skipped there, so its timer and hands
					// stay as they were.
					setState(savedState);
				}
				
				clearInput();
				
				break;
		}
		}
		catch (Exception e)
		{
			System.out.println("e paint " + e);
		}
	}
	
	
	/**
	 * Checked by most in-game states after their own keys.
	 */
	final void handleInput()
	{	
		if(keyCode == SOFT_LEFT)
		{
			setState(S_PAUSE);
		}
		else if(keyCode == SOFT_RIGHT || keyCode == -1001)
		{
			// Must be stored here: setState does not set savedState when going to S_MENU.
			savedState = state;
			// pendingResume and menuIndex are set after setState so the menu opens with continue
			// selected.
			sounds.play((byte) 5);
			setState(S_MENU);
			pendingResume = true;
			menuIndex = 1;
		}
	}

	
	/**
	 * Image 4 holds the button's two looks stacked 15 pixels apart; the 32x15 clip shows the top
	 * band when on and, with the image shifted up, the second band when off.
	 */
	final void drawButton(Graphics g, int x, int y, boolean on)
	{	
		final Image img = ResourceLoader.getImage((byte) 4);
		
		g.setClip(x, y, 32, 15);
		g.drawImage(img, x, y - (on ? 0 : 15), Graphics.TOP | Graphics.LEFT);
	}

	
	final void drawButtonWithValue(Graphics g, int x, int y, int val, boolean on)
	{	
		drawButton(g, x, y, on);
		
		// Three digits for values over 50, two otherwise; the offset centres the digits plus the
		// dollar sign, 5 pixels each, in the 32-pixel button. For 100: 32 - (32 - 20) / 2 + 1 =
		// 27.
		final int digits = val > 50 ? 3 : 2;
		int x2 = 32 - (32 - ((digits + 1) * 5)) / 2 + 1;
		
		drawNumber(g, x + x2, y + 4, digits, val, true);
	}

	
	// digits are drawn right to left, ending at x
	final void drawNumber(Graphics g, int x, int y, int digits, int val, boolean dollar)
	{	
		// Each digit uses a 5-pixel cell, and image 0 is shifted left by digit * 4 so that glyph
		// falls inside the 4-pixel clip. Only the lowest `digits` digits are drawn. Each digit is
		// drawn twice: image rows 0..5 one pixel lower, then rows 12..17 at y.
		x++;
		
		for (int i = 0; i < digits; i++)
		{
			x -= 5;
			g.setClip(x, y + 1, 4, 6);
			g.drawImage(ResourceLoader.getImage((byte) 0), x - ((val % 10) * 4), y + 1, Graphics.TOP | Graphics.LEFT);
			g.setClip(x, y, 4, 6);
			g.drawImage(ResourceLoader.getImage((byte) 0), x - ((val % 10) * 4), y - 12, Graphics.TOP | Graphics.LEFT);
			val /= 10;
		}
		
		if(dollar)
		{
			// The dollar sign sits 7 pixels left of the last digit and is vertically centred on
			// the 6-pixel digits; with dollarBox height 8 the shift is 0.
			x -= 7;
			int y2 = y - ((dollarBox[3] - 6) / 2 - 1);
			g.setClip(x, y2, dollarBox[2], dollarBox[3]);
			g.drawImage(ResourceLoader.getImage((byte) 3), x - dollarBox[0], y2 - dollarBox[1], Graphics.TOP | Graphics.LEFT);
		}
	}

	
	final void drawMessages(Graphics g, String[] lines)
	{	
		if(lines == null)
		{
			return;
		}
		
		clipScreen(g);
		
		g.setFont(font);

		final int y = 54;
		// Stacks the lines so the block ends near y 54: with a 12-pixel font and two lines, the
		// first is at 54 - 28 + 4 = 30 and the second at 44.
		int mbY = (y - ((font.getHeight() + 2) * lines.length)) + 4;

		for (int i = 0; i < lines.length; i++)
		{
			int x = 1;

			g.setColor(0);
			
			// Same eight-offset black outline as the menu label, with the text then drawn in
			// white.
			for(int j = -1; j < 2; j++)
			{
				for(int k = -1; k < 2; k++)
				{
					if(j == 0 && k == 0)
					{
						continue;
					}
					g.drawString(lines[i], x + j, mbY + k, Graphics.TOP | Graphics.LEFT);
				}
			}
			
			g.setColor(0xFFFFFF);
			
			g.drawString(lines[i], x, mbY, Graphics.TOP | Graphics.LEFT);
			
			mbY += (font.getHeight() + 2);
		}
	}

	
	final void drawBottomBar(Graphics g)
	{	
		clipScreen(g);
		
		g.setColor(0x000000);
		// Fills the bottom strip from y 101 to the bottom of the 116-pixel area before the icon is
		// drawn on it.
		g.fillRect(0, 101, 128, 15);
		
		final int x = 0;
		final int y = (116 - bottomBox[3]);
		
		final Image img = ResourceLoader.getImage((byte) 3);		
		
		g.setClip(x, y, bottomBox[2], bottomBox[3]);
		g.drawImage(img, x - bottomBox[0], y - bottomBox[1], Graphics.TOP | Graphics.LEFT);
	}

	
	static final void drawCornerIcon(Graphics g)
	{	
		// Sets its own clip rather than calling clipScreen, so it does not depend on earlier
		// clips.
		final int y = (116 - cornerBox[3]);
		final int x = 128 - cornerBox[2];
		
		final Image img = ResourceLoader.getImage((byte) 3);
		
		g.setClip(x, y, cornerBox[2], cornerBox[3]);
		g.drawImage(img, x - cornerBox[0], y - cornerBox[1], Graphics.TOP | Graphics.LEFT);
	}

	
	final void drawChips(Graphics g, boolean useBet)
	{	
		// Chips are drawn top-right; with useBet the stake is drawn top-left in the same chip
		// graphic.
		int x = 128 - chipBox[2];
		int y = 0;
		int chipsOnFelt = chips;

		if(useBet)
		{
			x = 0;
			chipsOnFelt = bet;
		}
		
		g.setClip(x, y, chipBox[2], chipBox[3]);
		g.drawImage(ResourceLoader.getImage((byte) 4), x - chipBox[0], y - chipBox[1], Graphics.TOP | Graphics.LEFT);
	
		// Digit count follows the value's size up to four; chips 250 gives 3 digits and x2 = 32 -
		// (32 - 20) / 2 = 26.
		final int digits = chipsOnFelt >= 1000 ? 4 : chipsOnFelt >= 100 ? 3 : chipsOnFelt >= 10 ? 2 : 1;
		
		final int x2 = chipBox[2] - (chipBox[2] - ((digits + 1) * 5)) / 2;
		final int y2 = 4;
						
		drawNumber(g, x + x2, y2, digits, chipsOnFelt, true);
	}

	
	final void drawChoice(Graphics g, int x, int y, boolean on, int which)
	{	
		final Image img = ResourceLoader.getImage((byte) 6);
	
		// The which index is the sprite, not the selection; paint maps selection 0 to sprite 2.
		g.setClip(x, y, choiceRects[which][0][2], choiceRects[which][0][3]);
		// on picks row 0 of choiceRects[which], otherwise row 1. The clip size always comes from
		// row 0.
		g.drawImage(img, x - choiceRects[which][on ? 0 : 1][0], y - choiceRects[which][on ? 0 : 1][1], Graphics.TOP | Graphics.LEFT);
	}

	
	// who: 1 deals to the player, 0 to the dealer (whose first card is dealt face down)
	private final void addCard(byte who)
	{	
		// The player's total is recomputed after every card; the dealer's total is recomputed too,
		// but skips the face-down card.
		int card = nextCard();
		// Splits the rank*10+suit encoding: 123 gives rank 12, suit 3.
		int rank = card/10;
		int suit = card%10;
		
		if(who == 1)
		{
			playerHand.addElement(new SpriteFrame(rank, suit, false));
			
			playerTotal = handTotal(who);
			
			return;
		}
		
		// The dealer's first card is created face down, and handTotal skips face-down cards.
		// dealerTotal counts only the face-up cards until S_REVEAL.
		dealerHand.addElement(new SpriteFrame(rank, suit, dealerHand.size() == 0));
		dealerTotal = handTotal(who);
	}

	
	final int handTotal(byte who)
	{	
		final Vector hand = who == 0 ? dealerHand : playerHand;
		
		if(hand == null)
		{
			return 0;
		}
		
		final int size = hand.size();
		int total = 0;
		int aces = 0;
		
		for(int i = 0; i < size; i++)
		{
			SpriteFrame card = (SpriteFrame)(hand.elementAt(i));
			
			// Face-down cards add nothing to the total.
			if(card.faceDown)
			{
				continue;
			}
			
			total += card.value;
			
			// An ace (rank 0) may be reduced by 10 in the loop below.
			if(card.rank == 0)
			{
				aces ++;
			}
		}
		// aces count low while the hand would otherwise go over 21
		for(int i = 0; i < aces; i++)
		{
			// Each counted ace lowers the total by 10 only while it is over 21: a total of 31 with
			// two aces becomes 21 after the first pass, and the second ace is left unchanged.
			if(total > 21)
			{
				total -= 10;
			}
		}
		return total;
	}

	
	final void drawHands(Graphics g)
	{	
		int size = 0;
		
		// Up to six cards are drawn in one row 13 pixels apart; seven or more are split, with even
		// indexes in the top row and odd ones 2 pixels right and 9 pixels lower.
		if((size = dealerHand.size()) < 7)
		{
			for(int i = 0; i < size; i++)
			{
				SpriteFrame card = (SpriteFrame)(dealerHand.elementAt(i));
				
				card.draw(g, 1 + (i * 13), 56);
			}
		}
		else
		{
			int inc = 0;
			
			for(int i = 0; i < size; i+=2)
			{
				SpriteFrame card = (SpriteFrame)(dealerHand.elementAt(i));
				
				card.draw(g, 1 + (inc++ * 13), 56);
			}
			
			inc = 0;
			
			for(int i = 1; i < size; i+=2)
			{
				SpriteFrame card = (SpriteFrame)(dealerHand.elementAt(i));
				
				card.draw(g, 3 + (inc++ * 13), 65);
			}
		}
		
		if((size = playerHand.size()) < 7)
		{
			for(int i = 0; i < size; i++)
			{
				SpriteFrame card = (SpriteFrame)(playerHand.elementAt(i));
				
				card.draw(g, 1 + (i * 13), 77);
			}
		}
		else
		{
			int inc = 0;
			
			for(int i = 0; i < size; i+=2)
			{
				SpriteFrame card = (SpriteFrame)(playerHand.elementAt(i));
				
				card.draw(g, 1 + (inc++ * 13), 77);
			}
			
			inc = 0;
			
			for(int i = 1; i < size; i+=2)
			{
				SpriteFrame card = (SpriteFrame)(playerHand.elementAt(i));
				
				card.draw(g, 3 + (inc++ * 13), 86);
			}
		}
		clipScreen(g);

		// The panel at right shows a dealer label and total above a divider, with the player's
		// below.
		g.setColor(0x792400);
		g.drawRect(83, 54, 44, 40);
		g.setColor(0xff4d00);
		g.drawRect(84, 55, 42, 38);
		g.setColor(0xae4518);
		g.fillRect(85, 56, 41, 37);
		g.setColor(0xff4d00);
		g.drawLine(84, 74, 125, 74);
		g.setFont(font);
		g.setColor(0);
		g.drawString(ResourceLoader.getString((byte) 15), 86, 58, Graphics.LEFT | Graphics.TOP);
		g.setColor(0xffffff);
		g.drawString(ResourceLoader.getString((byte) 15), 86, 57, Graphics.LEFT | Graphics.TOP);
		
		g.setColor(0);
		g.drawString(ResourceLoader.getString((byte) 16), 86, 77, Graphics.LEFT | Graphics.TOP);
		g.setColor(0xffffff);
		g.drawString(ResourceLoader.getString((byte) 16), 86, 76, Graphics.LEFT | Graphics.TOP);
	
		// Totals are right-aligned at x 124, one or two digits, with no dollar sign.
		drawNumber(g, 124, 65, dealerTotal > 9 ? 2 : 1, dealerTotal, false);
		drawNumber(g, 124, 84, playerTotal > 9 ? 2 : 1, playerTotal, false);
	}


	/**
	 * Runs on the UI thread and only stores the key, so if several keys arrive between frames only
	 * the last is seen.
	 */
	public final void keyPressed(int key)
	{
		keyCode = key;
		
		gameAction = getGameAction(key);
	}
	
	
	public final void keyReleased(int key)
	{
		// In the scroll lists input is cleared only on release, so a held key keeps scrolling;
		// elsewhere paint clears it after one frame.
		if(state == S_INTRO || state == S_HINT)
		{
			clearInput();
		}
	}

	
	final void clipScreen(Graphics g)
	{	
		// Resets drawing to the full 128x116 play area after the many partial-image clips.
		g.setClip(0, 0, 128, 116);
	}

	
	protected final void hideNotify()
	{	
		// Sound stops and the run loop stops repainting while hidden. Before the loading state the
		// sound player does not exist yet.
		if(sounds != null)
		{
			sounds.stop();
		}
		shown = false;
	}

	
	protected final void showNotify()
	{	
		// Music is restarted only for the menu and text screens, which are reached only after
		// loading has created sounds.
		if(state == S_MENU || state == S_INTRO || state == S_HINT)
		{
			sounds.play((byte) 5);
		}
		
		shown = true;
	}

	
	GameMidlet				midlet				= null;
	
	
	static final int randomInt(int x)
	{	
		// Returns a value in 0..x-1 for positive x; shuffleDeck calls it with 2..52.
		return (Math.abs(random.nextInt())%x);
	}

	
	/**
	 * Per-state setup runs only when the current state is not S_PAUSE. Resuming from the
	 * pause screen therefore returns to savedState with its timer, hand and bet untouched. Input
	 * is cleared on every change, so the key that caused it is not seen again next frame.
	 */
	final void setState(byte newState)
	{	
		// Setup is skipped when leaving S_PAUSE; state is still assigned and input still cleared.
		if(state != S_PAUSE)
		{
			switch(newState)
			{
				case S_MENU:
					timer = 0;
				break;
				case S_INTRO:
				case S_HINT:
					// Starts the list at its first line with scrollY at the list top, the same y
					// that drawScrollList computes.
					scrollY = (font.getHeight() + 5) + 4;
					selected = 0;
				break;
				case S_WELCOME:
					timer = 0;
					bet = 0;
					// Picks the welcome messages and refreshes the background for a new game.
					messages = ResourceLoader.getRandomStrings((byte) 0);
					
					ResourceLoader.currentLevel = -1;
					
					updateBackground();
				break;
				case S_BET:
					// Each new bet starts with empty hands and zero totals.
					resetHand();
				break;
				case S_DEAL:
					dealIndex = 0;
					
					selected = 0;
					 
					timer = 0;
				break;
				case S_PLAYER_CHOICE:
					// Starts on double when another stake is affordable, otherwise on hit.
					selected = (chips - bet) >= 0 ? 0 : 1;
				break;
				case S_REVEAL:
					timer = 0;
				break;
				case S_DEALER_CHOICE:
					timer = 0;
				break;
				case S_PAUSE:
					savedState = state;
				break;
			}
		}
			
		state = newState;
		
		clearInput();
	}

	
	final void updateBackground()
	{	
		// Uses chips plus the stake so the table matches the player's whole holding while a bet is
		// out.
		background = ResourceLoader.getLevelBackground(chips+bet);
	}

	
	final void resetHand()
	{	
		selected = 0;
		
		bet = 0;
		
		playerTotal = 0;
		dealerTotal = 0;
		
		lost = false;
		
		// Removes from the end so no element shifts during the loop.
		for(int i = playerHand.size() - 1; i >= 0; i--)
		{
			playerHand.removeElementAt(i);
		}
		
		for(int i = dealerHand.size() - 1; i >= 0; i--)
		{
			dealerHand.removeElementAt(i);
		}
	}

	
	private final void drawScrollList(Graphics g, String header, String[] list, int anchor)
	{	
		int x = 0;
		
		clipScreen(g);
		
		int y = 0;
		int w = 128;
		int h = 116;
		g.setColor(0x9b0000);
		g.fillRect(x, y, w, h); 
		
		g.setFont(font);
		g.setColor(0xFFFFFF);
		g.drawString(header, w / 2, 3, Graphics.HCENTER | Graphics.TOP);
	
		g.drawLine(0, (font.getHeight() + 5), 128, (font.getHeight() + 5));
		
		g.drawString(ResourceLoader.getString((byte) 8), 2, 114, Graphics.BOTTOM | Graphics.LEFT);
	
		
		// Visible list height is the screen minus header and footer: with a 12-pixel font, 116 -
		// 24 - 10 = 82 gives 6 whole lines of 12, and one extra line is drawn for partly scrolled
		// text.
		int listHeight = 116 - (font.getHeight() * 2) - 10;
		
		y = (font.getHeight() + 5) + 4;
		
		int numLines = listHeight / lineHeight;
		h = numLines * lineHeight;
		
		numLines++;
		
		g.setClip(x, y, w, h);
		g.setFont(font);
		
		int lineY = scrollY;
		
		for(int i = 0; i < numLines; i++)
		{
			if(selected + i < 0 || (selected + i) >= list.length)
			{
				// outside the list, skip
			}
			else
			{
				// Left-aligned lists start 2 pixels in; centred ones use the screen's middle.
				g.drawString(list[selected + i], anchor == (Graphics.TOP | Graphics.LEFT) ? 2 : w/2, lineY, anchor);
				
				lineY += lineHeight;
			}
		}
		
		boolean drawUp = false;
		boolean drawDown = false;
		
		// The up arrow shows when earlier lines exist or a line is partly scrolled in above the
		// top.
		if(selected > 0 || (scrollY < y))
		{
			drawUp = true;
		}

		if((selected + numLines - 1) < list.length)
		{
			drawDown = true;
		}
		
		
		if(drawUp)
		{
			x = 59;

			g.setClip(x, 109, 7, 4);
			g.drawImage(ResourceLoader.getImage((byte) 1), x, 109, Graphics.TOP | Graphics.LEFT);
		}
		
		if(drawDown)
		{
			x = 69;
			
			g.setClip(x, 109, 7, 4);
			g.drawImage(ResourceLoader.getImage((byte) 1), x, 105, Graphics.TOP | Graphics.LEFT);
		}

		if(keyCode == KEY_NUM2 || gameAction == Canvas.UP)
		{
			// Scrolling up puts the previous line one line above the top, then moves down 2 pixels
			// a frame until scrollY is back at y.
			if(scrollY == y)
			{
				if(selected > 0)
				{
					scrollY = y - lineHeight;
					selected--;
				}
			}
			else
			{
				scrollY += scrollStep;
			}
		}
		else if(keyCode == KEY_NUM8 || gameAction == Canvas.DOWN)
		{
			if((numLines - 1) >= list.length)
			{
				return;
			}
			
			// Scrolling down moves 2 pixels a frame until the first line has moved a full line up;
			// then scrollY resets to y and selected advances. With lineHeight 12 and y 22, that
			// takes 6 frames.
			if((scrollY + lineHeight) == y)
			{
				if((selected + numLines - 1) < list.length)
				{
					scrollY = y;
					selected++;
				}
			}
			else
			{
				scrollY -= scrollStep;
			}
		}
	}
	
	
	/**
	 * Record ids in a MIDP RecordStore start at 1, so the first record added gets this id.
	 */
	private static final int RMS_SLOT_PROGRESS_CHIP = 1;

	
	/**
	 * Record layout is sound flag, chips % 100, then chips / 100; chips 1250 is stored as 1, 50,
	 * 12 and read back as 50 + 12 * 100. An empty store, empty record or any exception falls back
	 * to resetProgress.
	 */
	public final void loadProgress()
	{	
		RecordStore recordStore = null;
		
		try
		{
			recordStore = RecordStore.openRecordStore("bj_rms", true);
			
			if (!(recordStore.getNumRecords() > 0))
			{
				resetProgress();
				
				recordStore.closeRecordStore();
				
				return;
			}
			
			// getRecord copies record 1 into recordBuffer and returns the number of bytes copied.
			if(recordStore.getRecord(RMS_SLOT_PROGRESS_CHIP, recordBuffer, 0) > 0)
			{
				int offset = 0;

				soundOn = recordBuffer[offset++] == 1;

				chips = recordBuffer[offset++] + (recordBuffer[offset++] * 100);

				recordStore.closeRecordStore();
			}
			else
			{
				resetProgress();
				
				recordStore.closeRecordStore();
				
				return;
			}
		}
		catch (Exception e)
		{
			resetProgress();
			
			return;
		}
	}

	
	/**
	 * Defaults used when there is no usable saved record.
	 */
	final void resetProgress()
	{	
		soundOn = true;
		chips = ResourceLoader.levelThresholds[0];
	}

	
	public final void saveProgress()
	{	
		RecordStore rs;
		
		try
		{
			rs = RecordStore.openRecordStore("bj_rms", true);
			
			int offset = 0;
			
			recordBuffer[offset++] = soundOn ? (byte)1 : (byte)0;
			recordBuffer[offset++] = (byte) (chips%100);
			recordBuffer[offset++] = (byte) (chips/100);
			
			// The first save adds the record and later saves overwrite record 1.
			if (rs.getNumRecords() <= 0)
			{
				rs.addRecord(recordBuffer, 0, offset);
			}
			else
			{
				rs.setRecord(RMS_SLOT_PROGRESS_CHIP, recordBuffer, 0, offset);
			}
			
			rs.closeRecordStore();
		}
		catch (Exception rse)
		{
			System.out.println("Exception " + rse);
		}
	}

	
	final void shuffleDeck()
	{	
		final int iterations = 8;
		
		for(int i = 0; i < iterations; i++)
		{
			// Each pass is a Fisher-Yates shuffle over all 52 entries, swapping position j-1 with
			// a random index below j; eight passes run over the current order.
			for(int j = 52; j > 1; j--)
			{
				swap(deck, j-1, randomInt(j));
			}
		}
		
		deckPos = 0;
	}

	
	private static final void swap(int[] a, int index1, int index2)
	{	
		final int temporary = a[ index1];
		a[ index1] = a[index2];
		a[index2] = temporary;
	}
	

	
	final int nextCard()
	{
		// Reshuffles the whole array when all 52 have been dealt, then deals from the start.
		if(deckPos >= deck.length)
		{
			shuffleDeck();
		}
		
		int card = deck[deckPos];
		
		deckPos++;
		
		return card;
	}

}
