/*
 * Runs a menu-driven game screen on a full-screen canvas. A background thread, started by the
 * constructor, moves the screen from the splash images to a title menu. paint chooses what to draw
 * from screenState, and pointerPressed and keyPressed change that state. Each menu-style screen is
 * drawn into a new full-screen off-screen image and then copied to the canvas, while the game view
 * itself is left to drawGame. Localized strings are read into the shared static texts array, which
 * every screen reads by index, and two MIDI players for collision and game-over sounds are created
 * lazily and share the volume and soundOn settings. Subclasses supply the game logic, resource
 * loading, timer control and exit through the abstract methods.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public abstract class GameScreen2 extends GameCanvas implements Runnable {
	boolean newBest = false;
	int newBestTicks = 0;
	private int screenWidth, screenHeight;

	/**
	 * Holds 21 localized strings read in order from one language resource, and screens look them
	 * up by position: texts[4] heads the volume screen and texts[3] labels the best score. Being
	 * static, it is shared by every instance and holds the most recently loaded language.
	 */
	protected static final String[] texts = new String[21];

	/**
	 * availableLanguages stores indices into this array, and the display names on the LANGUAGE
	 * screen are listed in the same order, so entries cannot be reordered on their own.
	 */
	private static String[] languageFiles = { "/lan/lang.en", "/lan/lang.de",
			"/lan/lang.es", "/lan/lang.pt", "/lan/lang.fr", "/lan/lang.it" };

	/**
	 * detectLanguages fills this from the front with indices of languageFiles entries that could
	 * be opened and read. Slots from languageCount onward stay -1.
	 */
	private int[] availableLanguages = { -1, -1, -1, -1, -1, -1 };// indices of the language files found

	/**
	 * Number of filled slots in availableLanguages. A value of 1 makes startup skip the language
	 * screen and go straight to the splash.
	 */
	private int languageCount = 0;

	/**
	 * Uses the same int space as the screen-state constants below, so its value must differ from
	 * each of them.
	 */
	static final int LANGUAGE = 11;// language

	/**
	 * Each buffer is created again at full screen size every time its screen is painted.
	 */
	private Image languageBuffer, splashBuffer// Off screen
	, volumeBuffer, helpBuffer, menuBuffer, suspendedBuffer,
			pauseBuffer, logoBuffer, aboutBuffer;

	Image frameBuffer;

	/**
	 * Graphics of the GameCanvas off-screen buffer, taken once in the constructor. flushGraphics
	 * copies what is drawn here to the display.
	 */
	Graphics canvasGraphics;

	int bestScore;

	public GameModel model;

	Vector items;

	/**
	 * Written by the input handlers on the event thread and by run on the loop thread, which is
	 * why it is volatile. paint and both input handlers switch on it.
	 */
	public volatile int screenState;

	/**
	 * Values 0 to 4 double as title-menu positions, because choosing menu item i sets screenState
	 * to i. These values must stay in the order of the menu built in paint.
	 */
	static final int GAME = 0, HELP = 1, VOLUME = 2, ABOUT = 3, EXIT = 4,
			HI_SCORE = 5, SPLASH_SCREEN = 8, TITLE_SCREEN = 9,
			SECOND_SPLASH = 10, LEVEL = 12;

	/**
	 * Created on first play and released by the matching stop method, which sets the field back to
	 * null so the next play builds a fresh player.
	 */
	private Player collisionPlayer = null, gameOverPlayer = null;

	Timer timer;
	TimerTask timerTask;

	private Image volumeIconOff, volumeIconOn;
	/**
	 * None of these is assigned in this class. The draw code uses them, and the sizes of
	 * cornerImage and rightImage define most of the touch zones in pointerPressed.
	 */
	Image buttonImage, cornerImage, leftImage, rightImage, retryImage;

	/**
	 * Frame 0 is shown while playing and frame 1 while paused. The pause and resume paths switch
	 * between them.
	 */
	Sprite pauseButton;

	int level;

	/**
	 * Level picked on the LEVEL screen. LEFT and RIGHT cycle it through 1 to 12 with wraparound.
	 */
	private int selectedLevel;

	/**
	 * Highest level the LEVEL screen will start. exitGame raises it to the current level.
	 */
	private int unlockedLevel = 1;

	/**
	 * menuSpacing is also the row height used by the touch hit tests on the language and title
	 * screens, and the title paint resets it to 27 and menuY to 150. A positive redrawPending asks
	 * run to redraw the game once.
	 */
	int menuIndex, menuY = 140, menuSpacing = 26, redrawPending;

	/**
	 * Not advanced in this class. The restart touch after game over answers only once this exceeds
	 * 5.
	 */
	int gameOverFrames = 0;

	/**
	 * Volume step from 0 to 5. Players receive volume * 20, so step 5 gives level 100 and step 3
	 * gives 60, and the slider on the volume screen is 16 * volume pixels wide.
	 */
	private int volume = 5;

	/**
	 * Set from the menu length on every title paint, and keypad navigation wraps with it. It stays
	 * 0 until the title screen has been painted once.
	 */
	private int menuCount = 0;

	private boolean soundOn = true;

	/**
	 * suspended stops run from advancing screens and marks a stop in play. hidden marks a stop
	 * caused by hideNotify and sends input to the resume-or-exit branch. paused marks a pause the
	 * user chose.
	 */
	volatile boolean paused = false, suspended, hidden, gameOver;

	/**
	 * Cleared only in exitGame, which ends the run loop.
	 */
	private volatile boolean running = true;

	public Font normalFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
			Font.SIZE_MEDIUM);

	private Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
			Font.SIZE_SMALL);

	/**
	 * Fetched when each player is built. They are touched only while the matching player is
	 * non-null.
	 */
	private VolumeControl collisionVolume, gameOverVolume;

	/**
	 * One-shot flag for stopping sounds. Many transitions set it to 0, and the title paint stops
	 * both sounds once when it sees 0 and then sets it to 1.
	 */
	int stateChanged;

	/**
	 * Highlighted row on the LANGUAGE screen. It is an index into availableLanguages, not into
	 * languageFiles.
	 */
	private int languageIndex;

	public GameScreen2() {
		// Passing false keeps key events flowing to keyPressed instead of suppressing them for
		// game keys.
		super(false);

		this.setFullScreenMode(true);
		// This Graphics draws into the GameCanvas off-screen buffer, which flushGraphics shows.
		canvasGraphics = this.getGraphics();
		model = new GameModel();

		items = new Vector();

		// load all resources
		try {
			// Abstract hook. Any exception it throws is swallowed, so construction continues
			// without the missing resources.
			loadResources();
		} catch (Exception e) {
		}

		// Read after switching to full-screen mode. drawWrappedText and the title and volume
		// layouts use these cached values.
		screenWidth = this.getWidth();
		screenHeight = this.getHeight();

		// try to detect languages
		detectLanguages();

		// set the initial screen state
		if (languageCount == 1)
			screenState = SPLASH_SCREEN;
		else
			screenState = LANGUAGE;

		level = 1;
		try {
			// Off and on versions of the volume slider. paint clips the on image to show the
			// current level.
			volumeIconOff = Image.createImage("/vol0.png");
			volumeIconOn = Image.createImage("/vol1.png");
		} catch (Exception e) {
			e.printStackTrace();
		}

		menuIndex = 0;

		// The loop thread is started last, after every field it reads has been set.
		Thread t = new Thread(this);
		t.start();
	}

	// load texts mentioned in language file
	private void loadStrings(String file) {
		// Reads exactly texts.length UTF strings in file order. If the resource is missing,
		// getResourceAsStream gives null and the first read throws. A missing resource or a short
		// file stops the read early, and the exception is swallowed, so any entries not yet read
		// keep their previous language.
		try {
			InputStream is = getClass().getResourceAsStream(file);
			DataInputStream dis = new DataInputStream(is);

			for (int i = 0; i < texts.length; i++) {
				texts[i] = dis.readUTF();
			}
		} catch (Exception e) {
		}
	}

	// language detection.....
	private void detectLanguages() {
		// A language counts as available when its resource opens and one read call completes. A
		// missing resource yields a null stream, whose read throws and skips that index.
		for (int index = 0; index < languageFiles.length; index++) {
			InputStream is;

			try {
				is = getClass().getResourceAsStream(languageFiles[index]);
				is.read();
			} catch (Exception e) {
				continue;
			}

			// adding to array
			availableLanguages[languageCount] = index;
			// For example, if only lang.en and lang.fr load, availableLanguages becomes {0, 4, -1,
			// -1, -1, -1} and languageCount becomes 2.
			languageCount++;
		}

		// English is loaded whatever was found, so texts is filled before the first screen is
		// drawn. If that file is absent, texts keeps its earlier contents, which are nulls on
		// first use.
		loadStrings(languageFiles[0]);// loading first file
										// as default.....
	}

	/**
	 * Splits text into lines that fit, keeps them in wrappedLines, lineCount and visibleLines, then
	 * draws them shifted up by scrollpos lines. The width parameter is a margin subtracted from
	 * screenWidth, not a line width. A '&' in the text forces a line break. A single word too wide
	 * for the line is cut back until it fits within width - 10 and gets a trailing hyphen.
	 */
	private void drawWrappedText(Graphics g, String text, Font font, int x,
			int y, int width, int color, int anchor) {
		// From here on, width is the usable line width. For example, a 240-pixel screen with a
		// 30-pixel margin gives 210.
		width = screenWidth - width;
		int d1 = 0, p1 = 0, m1 = 0, start = 0, length = text.length(), i, size;
		String ar[];
		// The first guess at the line count is three times the number of full widths the whole
		// text spans, with at least 5. For example, 1000 pixels of text at width 210 gives 1000 /
		// 210 * 3 = 12, and the array doubles further below if needed.
		if ((size = font.stringWidth(text) / width * 3) < 5) {
			size = 5;
		}
		ar = new String[size];
		boolean newline = false;
		i = 0;
		// p1 tracks the next forced '&' break, or length once none remain.
		p1 = text.indexOf('&');
		if (-1 == p1) {
			p1 = length;
		}
		do {
			// d1 steps from space to space. m1 marks the end of the word after d1, cut short by an
			// '&' when one comes first.
			d1 = text.indexOf(' ', d1 + 1); // Find the next space
			if (-1 == d1) {
				d1 = length;
			} else {
				// Find the NEXT space after this one or a possible newline
				// character
				m1 = text.indexOf(' ', d1 + 1);
				if (-1 == m1) {
					m1 = length;
				}
				int nextBreak;
				if (p1 != length
						&& (nextBreak = text.indexOf('&', d1 + 1)) < m1) {
					m1 = nextBreak;
				}

			}
			// When a forced break lies at or before this space, the line ends at the '&' instead,
			// and p1 moves on to the next '&'.
			if (p1 <= d1) {
				newline = true;
				d1 = p1;
				p1 = text.indexOf('&', p1 + 1);
				if (-1 == p1) {
					p1 = length;
				}
			}
			// A line is emitted when a break is forced, or when adding the next word (the text
			// from start to m1) would be wider than width. The line then ends at d1.
			if (newline == true || width < font.substringWidth(text, start, m1
					- start)) {

				newline = false;
				// This case is reached only when the text before d1 overflows by itself, that is,
				// a single word too long for the line. It is cut back one character at a time.
				if (width < font.substringWidth(text, start, d1 - start)) {
					// Find the next possible line break
					do {
						d1--;
					} while (width - 10 < font
							.substringWidth(text, start, d1 - start));
					ar[i] = text.substring(start, d1) + "-";
					// Steps back one so that the d1++ below resumes at the first character not yet
					// output, since the cut consumed no separator.
					d1--;
				} else
					ar[i] = text.substring(start, d1);
				// When the array is full it is copied into one twice its size. For example, 5
				// slots grow to 10 after the fifth line.
				if (++i >= size) {
					String temp[] = new String[size];
					System.arraycopy(ar, 0, temp, 0, size);
					size = size * 2;
					ar = new String[size];
					System.arraycopy(temp, 0, ar, 0, temp.length);
				}
				// Skips the space or '&' at d1 so that the next line starts after it.
				d1++;
				start = d1; // starting point
			}
		} while (d1 < length);
		// Trims the array to the i lines actually produced, so lineCount counts only real
		// lines.
		String tempar[] = new String[i];
		System.arraycopy(ar, 0, tempar, 0, i);
		ar = tempar;
		wrappedLines = ar;
		lineCount = wrappedLines.length;
		// Number of rows that fit between y and 50 pixels above the bottom edge. keyPressed uses
		// it to limit scrolling, and the scroll arrows use it to decide what to show.
		visibleLines = (screenHeight - y - 50) / font.getHeight();

		// Each scroll step lifts the text by one line height plus one pixel, the same step
		// drawTextLines uses.
		int scrollOffset = scrollpos * (font.getHeight() + 1);
		// Then draw the lines:

		g.setFont(font);

		g.setColor(0xffffff);
		// Only rows whose top falls between y and screenHeight - 50 are drawn, so lines scrolled
		// above the first row are hidden.
		drawTextLines(g, y, (screenHeight - 50), font, wrappedLines, x,
				y - scrollOffset, anchor);

	}

	private int visibleLines;
	private String wrappedLines[];
	private int lineCount;
	private int scrollpos;

	/**
	 * Draws each line at a running y and skips any whose top falls outside [aTop, aBottom). It
	 * returns the y just past the last line, which the callers here ignore.
	 */
	private static int drawTextLines(Graphics g, int aTop, int aBottom,
			Font font, String[] lines, int x, int y, int anchor) {
		// Adds one pixel of spacing to each line.
		int lineHeight = font.getHeight() + 1;

		g.setFont(font);
		for (int i = 0; i < lines.length; i++) {
			if (aTop <= y && y < aBottom) {
				g.drawString(lines[i], x, y, anchor);
			}
			y += lineHeight;
		}
		return y;
	}

	/**
	 * Draws scrollable hints if appropriate.
	 * 
	 * @param g
	 *            the graphics context
	 */
	private void drawScrollArrows(Graphics g, int totalHeight, int left,
			int right, int bottom) {
		// Loads the arrow images again on every call. The up arrow's bottom edge sits at y 50 and
		// the down arrow sits at the screen's bottom edge. Whether each appears depends only on
		// scrollpos, lineCount and visibleLines as left by the last drawWrappedText call.
		try {
			// Up arrow
			if (scrollpos > 0) {

				final Image arrowUp = Image.createImage("/up.png");
				g.drawImage(arrowUp, this.getWidth() / 2, 50, Graphics.HCENTER
						| Graphics.BOTTOM);
			}

			// Down arrow
			if (scrollpos < lineCount - visibleLines) {

				final Image arrowDown = Image.createImage("/down.png");
				g.drawImage(arrowDown, this.getWidth() / 2, this.getHeight(),
						Graphics.HCENTER
								| Graphics.BOTTOM);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Draws scrollable hints if appropriate.
	 * 
	 * @param g
	 *            the graphics context
	 */
	private void drawScrollMarkers(Graphics g, int totalHeight, int left,
			int right, int bottom) {
		// Same arrow logic as drawScrollArrows. The ABOUT screen calls this one and HELP calls the
		// other.
		try {
			// Up arrow
			if (scrollpos > 0) {

				final Image arrowUp = Image.createImage("/up.png");
				g.drawImage(arrowUp, this.getWidth() / 2, 50, Graphics.HCENTER
						| Graphics.BOTTOM);
			}

			// Down arrow
			if (scrollpos < lineCount - visibleLines) {

				final Image arrowDown = Image.createImage("/down.png");
				g.drawImage(arrowDown, this.getWidth() / 2, this.getHeight(),
						Graphics.HCENTER
								| Graphics.BOTTOM);
			}
		} catch (Exception e) {

		}
	}

	// playing collision sound....
	public final void playCollisionSound() {
		// Builds the player on first use from the MIDI resource, realizes it and applies the
		// current volume. Creation errors are only logged.
		try {
			if (collisionPlayer == null) {
				InputStream is = getClass().getResourceAsStream("/sound/collision.mid");

				try {
					collisionPlayer = Manager.createPlayer(is, "audio/midi");
					collisionPlayer.realize();

					collisionVolume = (VolumeControl) collisionPlayer.getControl("VolumeControl");
					collisionVolume.setLevel(volume * 20);
				} catch (MediaException me) {
					me.printStackTrace();
				} catch (Exception ie) {
					ie.printStackTrace();
				}
			}

			// With sound off, a playing clip is stopped instead of started, so muting takes effect
			// on the next call.
			if (!soundOn) {
				if (collisionPlayer != null) {
					collisionPlayer.stop();
				}

				return;
			}

			// Creation may have failed above, leaving no player to start.
			if (collisionPlayer == null) {
				return;
			}

			// The player is kept between calls. Only stopCollisionSound releases it, so after that
			// the next call loads it again.
			collisionPlayer.start();
		} catch (MediaException me) {
			me.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// playing game over sound...
	public final void playGameOverSound() {
		// Uses the same lazy creation and sound-off handling as playCollisionSound, with its own
		// player and volume control.
		try {

			if (gameOverPlayer == null) {
				InputStream is = getClass().getResourceAsStream("/sound/gameOverSound1.mid");

				try {

					gameOverPlayer = Manager.createPlayer(is, "audio/midi");

					gameOverPlayer.realize();

					gameOverVolume = (VolumeControl) gameOverPlayer
							.getControl("VolumeControl");
					gameOverVolume.setLevel(volume * 20);
				} catch (MediaException me) {
					me.printStackTrace();
				} catch (Exception ie) {
					ie.printStackTrace();
				}
			}

			if (!soundOn) {
				if (gameOverPlayer != null) {

					gameOverPlayer.stop();
				}

				return;
			}

			if (gameOverPlayer == null) {
				return;
			}

			gameOverPlayer.start();

		} catch (MediaException me) {
			System.out.println("************2**************" + me);
			me.printStackTrace();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// stopping collision sound...
	public final void stopCollisionSound() {
		// stop, deallocate and close release the player completely. Setting the field to null
		// makes the next play call build a new one.
		try {
			if (collisionPlayer != null) {

				collisionPlayer.stop();
				collisionPlayer.deallocate();
				collisionPlayer.close();

				collisionPlayer = null;
			}
		} catch (MediaException me) {
			me.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reset even when there was no player, so the next title paint runs its one-time sound
		// stop again.
		stateChanged = 0;
	}

	// stopping game over sound.....
	public final void stopGameOverSound() {
		// Releases the game-over player in the same way stopCollisionSound releases the collision
		// player.
		try {
			if (gameOverPlayer != null) {

				gameOverPlayer.stop();
				gameOverPlayer.deallocate();
				gameOverPlayer.close();

				gameOverPlayer = null;
			}
		} catch (MediaException me) {
			me.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		stateChanged = 0;
	}

	/*********************************************************************************/

	// methods to override.........
	public abstract void startGame();

	/**
	 * Called from hideNotify and before leaving a running game by key.
	 */
	public abstract void saveProgress();

	/**
	 * Called once from the constructor before the screen size is read. Anything it throws is
	 * swallowed there.
	 */
	public abstract void loadResources();

	/**
	 * Chooses the screen from screenState. GAME goes to drawGame, HI_SCORE draws nothing, EXIT
	 * runs the exit path, and LEVEL has no case here, so paint draws nothing for it.
	 */
	public void paint(Graphics g) {

		switch (screenState) {

		case VOLUME: {
			// A new buffer is made on every paint, and each image on this screen is loaded again
			// from resources each time.
			volumeBuffer = Image.createImage(this.getWidth(),
					this.getHeight());
			Graphics og = volumeBuffer.getGraphics();
			og.setColor(0x00000000);

			og.fillRect(0, 0, this.getWidth(), this.getHeight());

			og.setColor(0x0000000);
			og.fillRect(0, 0, this.getWidth(), this.getHeight());
			try {
				og.setColor(0xFFFFFF);
				og.setFont(normalFont);

				og.setColor(16777215);

				Image backGround = Image.createImage("/bg3.png");
				og.drawImage(backGround, this.getWidth() / 2, this.getHeight() / 2, Graphics.VCENTER
						| Graphics.HCENTER);

				og.drawImage(cornerImage, this.getWidth(), this.getHeight(), Graphics.RIGHT
						| Graphics.BOTTOM);
				og.drawImage(rightImage, this.getWidth(), this.getHeight() / 2, Graphics.RIGHT
						| Graphics.TOP);
				og.drawImage(leftImage, 0, this.getHeight() / 2, Graphics.LEFT
						| Graphics.TOP);

				og.setColor(225, 225, 0);

				og.drawString(texts[4],
						screenWidth / 2, 30, Graphics.TOP
								| Graphics.HCENTER);

				// The track image is centred half an icon width left of centre, and the off slider
				// is centred a third of an icon width right of centre.
				og.drawImage(Image.createImage("/vol.png"), this.getWidth() / 2
						- volumeIconOff.getWidth() / 2, this.getHeight() / 2, Graphics.VCENTER
						| Graphics.HCENTER);
				og.drawImage(volumeIconOff, this.getWidth() / 2
						+ volumeIconOff.getWidth() / 3, this.getHeight() / 2, Graphics.VCENTER
						| Graphics.HCENTER);

				// the clip width shows the current volume level
				og.setClip(this.getWidth() / 2 - volumeIconOff.getWidth() / 5, this.getHeight() / 2 - 25, 16 * volume, 55);

				// The on slider is drawn over the off one but only inside the clip. For example,
				// volume 3 reveals a strip 48 pixels wide starting a fifth of an icon width left
				// of centre.
				og.drawImage(volumeIconOn, this.getWidth() / 2
						+ volumeIconOff.getWidth() / 3, this.getHeight() / 2, Graphics.VCENTER
						| Graphics.HCENTER);
				// Asks for another paint, so paint keeps rescheduling itself while VOLUME is
				// shown.
				repaint();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// Copies the whole buffer to the top-left with no transform.
			g.drawRegion(volumeBuffer, 0, 0, this.getWidth(),
					this.getHeight(), 0, 0, 0, Graphics.TOP
							| Graphics.LEFT);
			break;
		}

		case LANGUAGE: {
			languageBuffer = Image.createImage(this.getWidth(),
					this.getHeight());
			Graphics og = languageBuffer.getGraphics();
			try {

				// Names follow the languageFiles order.
				String lang[] = { "English", "Deutsch", "Espa\u00f1ol",
						"portugu\u00eas", "Fran\u00e7ais", "Italiano" };
				og.setColor(0x002FC1A7);
				og.fillRect(0, 0, this.getWidth(), this.getHeight());

				og.drawImage(Image.createImage("/bg3.png"), 0, 0, Graphics.LEFT
						| Graphics.TOP);

				og.setFont(smallFont);

				og.setColor(0x00FA590F);

				// A margin of 0 lets the prompt use the full screen width. The call also
				// overwrites wrappedLines, lineCount and visibleLines.
				drawWrappedText(og, texts[15], normalFont, this.getWidth() / 2,
						20, 0, 0xFFFFFF, Graphics.HCENTER | Graphics.TOP);

				og.setColor(0xFFFFFF);
				for (int i = 0; i < languageCount; i++) {
					if (i == languageIndex) {
						og.setColor(0x00FA590F);
					} else {
						og.setColor(0x00FFFF2A);
					}
					// Row i is a bar half the screen wide, starting a quarter in, at y = height/5
					// + i * menuSpacing, and pointerPressed uses the same geometry. For example,
					// height 320 and spacing 26 put rows at 64, 90 and 116.
					og.fillRect(this.getWidth() / 4, this.getHeight() / 5
							+ (i * menuSpacing), this.getWidth() / 2,
							(menuSpacing - 5));

					og.setColor(0, 0, 0);
					og.drawString(lang[i], this.getWidth() / 2, this.getHeight() / 5
							+ (i * menuSpacing), Graphics.HCENTER
							| Graphics.TOP);
				}

			} catch (Exception ext) {

			}
			g.drawRegion(languageBuffer, 0, 0, this.getWidth(),
					this.getHeight(), 0, 0, 0, Graphics.TOP
							| Graphics.LEFT);
			// Keeps repainting for as long as the language screen is shown.
			repaint();
			break;
		}

		case GAME: {
			drawGame(g);

			break;
		}

		case HELP: {
			helpBuffer = Image.createImage(this.getWidth(),
					this.getHeight());
			Graphics og = helpBuffer.getGraphics();
			og.setColor(0x00000000);

			og.fillRect(0, 0, this.getWidth(), this.getHeight());

			og.setColor(0x0000000);
			og.fillRect(0, 0, this.getWidth(), this.getHeight());

			og.setFont(smallFont);

			og.setColor(0x00000000);
			try {
				Image backGround = Image.createImage("/bg3.png");
				og.drawImage(backGround, this.getWidth() / 2, this.getHeight() / 2, Graphics.VCENTER
						| Graphics.HCENTER);

				og.drawImage(cornerImage, this.getWidth(), this.getHeight(), Graphics.RIGHT
						| Graphics.BOTTOM);

				// The help text is texts[20], wrapped with a 30-pixel margin starting a quarter of
				// the way down and shifted by scrollpos. The arrow call after it relies on the
				// values this call sets.
				drawWrappedText(og, texts[20], smallFont, this.getWidth() / 2,
						this.getHeight() / 4, 30, 0xFFFFFF, Graphics.HCENTER
								| Graphics.BASELINE);

				// drawing arrows

				drawScrollArrows(og, screenHeight - 100,
						visibleLines * scrollpos, visibleLines * scrollpos + visibleLines - 1, lineCount);

				og.setColor(0xFFFFFF);

				og.setColor(225, 225, 0);

				og.drawString(texts[1], screenWidth / 2, 20, Graphics.TOP
						| Graphics.HCENTER);
			} catch (Exception ext) {

			}

			g.drawRegion(helpBuffer, 0, 0, this.getWidth(),
					this.getHeight(), 0, 0, 0, Graphics.TOP
							| Graphics.LEFT);
			break;
		}

		case HI_SCORE:
		{
			// Nothing is drawn for this state.
			return;
		}

		case ABOUT: {
			aboutBuffer = Image.createImage(this.getWidth(),
					this.getHeight());
			Graphics og = aboutBuffer.getGraphics();
			og.setColor(0x00000000);

			og.fillRect(0, 0, this.getWidth(), this.getHeight());

			og.setColor(0x00000000);
			og.fillRect(0, 0, this.getWidth(), this.getHeight());

			og.setColor(0x00000000);

			og.setFont(normalFont);

			og.setColor(0xFFFFFF);

			try {
				Image backGround = Image.createImage("/bg3.png");
				og.drawImage(backGround, this.getWidth() / 2, this.getHeight() / 2, Graphics.VCENTER
						| Graphics.HCENTER);

				og.drawImage(cornerImage, this.getWidth(), this.getHeight(), Graphics.RIGHT
						| Graphics.BOTTOM);
			} catch (Exception ex) {

			}

			og.setColor(225, 225, 0);

			og.drawString(texts[5],
					screenWidth / 2, 15, Graphics.TOP
							| Graphics.HCENTER);

			og.setFont(smallFont);

			// The about text is texts[11], laid out like the help text. drawScrollMarkers then
			// reads the lineCount and visibleLines that this call has just set.
			drawWrappedText(og, texts[11], smallFont, this.getWidth() / 2,
					this.getHeight() / 4, 30, 0xFFFFFF, Graphics.HCENTER
							| Graphics.BASELINE);

			drawScrollMarkers(og, screenHeight - 100,
					visibleLines * scrollpos, visibleLines * scrollpos + visibleLines - 1, lineCount);

			g.drawRegion(aboutBuffer, 0, 0, this.getWidth(),
					this.getHeight(), 0, 0, 0,
					Graphics.TOP | Graphics.LEFT);
			break;
		}

		case EXIT:
		{
			// Stops the loop and calls the exit hook from inside paint.
			exitGame(g);
			break;
		}

		case SECOND_SPLASH: {
			splashBuffer = Image.createImage(this.getWidth(),
					this.getHeight());
			Graphics og = splashBuffer.getGraphics();
			og.setColor(0x00000000);

			og.fillRect(0, 0, this.getWidth(), this.getHeight());

			og.setColor(0x00FFFFFF);
			og.fillRect(0, 0, this.getWidth(), this.getHeight());
			try {
				Image splash = Image.createImage("/splash.png");
				og.drawImage(splash, 0, 0, 0);
				og.setFont(normalFont);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			g.drawRegion(splashBuffer, 0, 0, this.getWidth(),
					this.getHeight(), 0, 0, 0,
					Graphics.TOP | Graphics.LEFT);
			// Clearing the flag makes the first title paint stop both sounds.
			stateChanged = 0;
			break;
		}

		case TITLE_SCREEN: {
			menuBuffer = Image.createImage(this.getWidth(),
					this.getHeight());
			Graphics og = menuBuffer.getGraphics();
			og.setColor(0x00000000);

			og.fillRect(0, 0, this.getWidth(), this.getHeight());

			try {
				og.setColor(0x00000000);
				og.fillRect(0, 0, this.getWidth(), this.getHeight());

				// Menu rows are in state order: GAME, HELP, VOLUME, ABOUT, EXIT. Choosing row i
				// therefore sets screenState to i.
				String menu[] = { texts[0], texts[1], texts[4], texts[5],
						texts[6] };

				og.fillRect(0, 0, this.getWidth(), this.getHeight());
				try {
					Image backGround = Image.createImage("/bg3.png");
					og.drawImage(backGround, this.getWidth() / 2, this.getHeight() / 2, Graphics.VCENTER
							| Graphics.HCENTER);
				} catch (Exception ex) {

				}
				og.drawImage(Image.createImage("/title.png"), this.getWidth() / 2, 10, Graphics.TOP
						| Graphics.HCENTER);

				// menuCount becomes known only here, and keyPressed uses it to wrap menuIndex.
				menuCount = menu.length;
				og.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));

				// Replaces the field defaults of 140 and 26 on every paint. For example, row 4 is
				// drawn at 150 + 4 * 27 = 258.
				menuY = 150;

				menuSpacing = 27;
				for (int i = 0; i < menu.length; i++) {
					og.setColor(0x00FA590F);
					og.setFont(Font.getFont(
							Font.FACE_MONOSPACE, Font.STYLE_BOLD,
							Font.SIZE_MEDIUM));
					og.drawString(menu[i], this.getWidth() / 2, menuY
							+ menuSpacing * i, Graphics.HCENTER
							| Graphics.TOP);
				}

				og.setColor(255, 255, 255);
				og.setFont(Font.getFont(Font.FACE_MONOSPACE,
						Font.STYLE_BOLD, Font.SIZE_MEDIUM));
				// The selected item is drawn again in white over its orange copy.
				og.drawString(menu[menuIndex], this.getWidth() / 2, menuY
						+ menuSpacing * menuIndex, Graphics.HCENTER
						| Graphics.TOP);
				og.setFont(Font.getFont(Font.FACE_MONOSPACE,
						Font.STYLE_BOLD, Font.SIZE_MEDIUM));
				og.setColor(0xFFFF2A);

				// The best score sits one row below the last item plus 5 pixels: 150 + 5 * 27 + 5
				// = 290.
				og.drawString(texts[3] + " :" + bestScore, this.getWidth() / 2,
						menuY + 5 * menuSpacing + 5, Graphics.HCENTER
								| Graphics.TOP);
			} catch (Exception ext) {
				ext.printStackTrace();
			}

			g.drawRegion(menuBuffer, 0, 0, this.getWidth(),
					this.getHeight(), 0, 0, 0,
					Graphics.TOP | Graphics.LEFT);
			// Runs once each time the title is reached. Setting the flag to 1 must come after the
			// two stop calls, because each of them resets it to 0.
			if (stateChanged == 0) {
				stopCollisionSound();
				stopGameOverSound();
				stateChanged = 1;
			}
			break;
		}

		case SPLASH_SCREEN: {
			logoBuffer = Image.createImage(this.getWidth(),
					this.getHeight());
			Graphics og = logoBuffer.getGraphics();
			og.setColor(0x00000000);

			og.fillRect(0, 0, this.getWidth(), this.getHeight());
			og.setColor(255, 255, 255);
			og.fillRect(0, 0, this.getWidth(), this.getHeight());

			try {
				// The logo is centred on a white background.
				Image splashLogo = Image.createImage("/logo.png");
				og.drawImage(splashLogo, this.getWidth() / 2, this.getHeight() / 2, Graphics.VCENTER
						| Graphics.HCENTER);
			} catch (Exception ex) {
				ex.printStackTrace();

			}
			g.drawRegion(logoBuffer, 0, 0, this.getWidth(),
					this.getHeight(), 0, 0, 0,
					Graphics.TOP | Graphics.LEFT);
			break;
		}
		}
	}

	// methods to override......
	abstract void startTimer();

	/**
	 * Draws the view used while the game is hidden: the background, texts[7] near the middle,
	 * texts[18] at bottom left and texts[17] at bottom right. Those two corners are where
	 * pointerPressed looks for resume and exit touches while hidden.
	 */
	public final void drawSuspendedScreen(Graphics g) {

		suspendedBuffer = Image.createImage(this.getWidth(),
				this.getHeight());
		Graphics og = suspendedBuffer.getGraphics();
		og.setColor(0x00000000);

		og.fillRect(0, 0, this.getWidth(), this.getHeight());

		try {
			og.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
					Font.SIZE_MEDIUM));
			og.setColor(0x00FFFFFF);
			Image backGround = Image.createImage("/bg3.png");
			og.drawImage(backGround, this.getWidth() / 2, this.getHeight() / 2, Graphics.VCENTER
					| Graphics.HCENTER);
			og.drawString(texts[7],
					this.getWidth() / 2, this.getHeight() / 2
							- (normalFont.getHeight() / 2), Graphics.TOP
							| Graphics.HCENTER);
			og.drawString(texts[17], this.getWidth(), this.getHeight(), Graphics.RIGHT
					| Graphics.BOTTOM);
			og.drawString(texts[18], 0, this.getHeight(), Graphics.LEFT
					| Graphics.BOTTOM);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		g.drawRegion(suspendedBuffer, 0, 0, this.getWidth(), this.getHeight(), 0, 0, 0, Graphics.TOP
				| Graphics.LEFT);

	}

	/**
	 * Draws a pause view: the background, texts[8] centred in red and the corner image.
	 */
	public final void drawPauseScreen(Graphics g) {

		pauseBuffer = Image.createImage(this.getWidth(),
				this.getHeight());
		Graphics og = pauseBuffer.getGraphics();
		og.setColor(0x00000000);

		og.fillRect(0, 0, this.getWidth(), this.getHeight());
		try {
			Image backGround = Image.createImage("/bg3.png");
			og.drawImage(backGround, 0, 0, Graphics.TOP
					| Graphics.LEFT);

			og.setColor(255, 0, 0);
			og.setFont(normalFont);

			og.drawString(texts[8],
					this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER
							| Graphics.BASELINE);
			og.drawImage(cornerImage, this.getWidth(), this.getHeight(), Graphics.RIGHT
					| Graphics.BOTTOM);

			// The pause button is drawn only during play that is not hidden or over. It is moved
			// to the bottom-left unless the game is paused.
			if (!gameOver) {
				if (!hidden) {
					if (pauseButton != null) {
						if (!paused) {
							pauseButton.setPosition(0, this.getHeight()
									- buttonImage.getHeight());
						}
						pauseButton.paint(og);
					}
				}
			}

		} catch (Exception e) {

		}
		g.drawRegion(pauseBuffer, 0, 0, this.getWidth(), this.getHeight(), 0, 0, 0, Graphics.TOP
				| Graphics.LEFT);

	}

	abstract void stopTimer();

	abstract void drawGame(Graphics g);

	/**
	 * Raises unlockedLevel to the current level, stops the timer and the run loop, then calls
	 * exitMidlet. The black buffer is still copied to g afterwards.
	 */
	private void exitGame(Graphics g) {
		frameBuffer = Image.createImage(this.getWidth(),
				this.getHeight());
		Graphics og = frameBuffer.getGraphics();
		og.setColor(0);
		og.fillRect(0, 0, this.getWidth(), this.getHeight());

		if (unlockedLevel < level) {
			unlockedLevel = level;
		}
		try {
			this.stopTimer();
			// Clearing running ends the loop in run on its next check.
			this.running=false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		exitMidlet();

		g.drawRegion(this.frameBuffer, 0, 0, this.getWidth(), this.getHeight(), 0, 0, 0,
				Graphics.TOP | Graphics.LEFT);

	}

	abstract void exitMidlet();

	/**
	 * Called by the platform when the canvas leaves the screen. Progress is saved in every state.
	 * In GAME the game is marked suspended and hidden, so later input goes to the resume-or-exit
	 * branches.
	 */
	public void hideNotify() {
		try {
			saveProgress();
			if (screenState == GAME) {
				suspended = true;
				hidden = true;
				stopGameOverSound();
				stopTimer();
			}

			stateChanged = 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles touch in three stages: picking a language row, then the hidden or in-game pause
	 * zones, then a switch on the state. Most zones come from image sizes; for example, the back
	 * zone is x >= 6 * cornerImage width - 4 and y >= 8 * cornerImage height - height/20. A state
	 * change in an earlier stage is seen by the later switch in the same call.
	 */
	protected void pointerPressed(int x, int y) {
		super.pointerPressed(x, y);
		Graphics g = this.getGraphics();
		// Same geometry as the LANGUAGE rows in paint. The tests use strict bounds, so a touch
		// exactly on a row edge selects nothing.
		int menuX = this.getWidth() / 4;
		int menuY = this.getHeight() / 5;
		if (screenState == LANGUAGE) {
			boolean panel = false;
			if (x >= menuX && x < this.getWidth() / 2 + this.getWidth() / 4) {
				if (y > menuY && y < menuY + menuSpacing) {
					languageIndex = 0;
					panel = true;
				} else if (y > menuY + menuSpacing
						&& y < menuY + (2 * menuSpacing)) {
					languageIndex = 1;
					panel = true;
				} else if (y > menuY + (2 * menuSpacing)
						&& y < menuY + 3 * menuSpacing) {
					languageIndex = 2;
					panel = true;
				} else if (y > menuY + (3 * menuSpacing)
						&& y < menuY + 4 * menuSpacing) {
					languageIndex = 3;
					panel = true;
				} else if (y > menuY + (4 * menuSpacing)
						&& y < menuY + 5 * menuSpacing) {
					languageIndex = 4;
					panel = true;
				} else if (y > menuY + (5 * menuSpacing)
						&& y < menuY + 6 * menuSpacing) {
					languageIndex = 5;
					panel = true;
				}
			}
			// The chosen row is mapped through availableLanguages to a file. For example, with
			// English and French found, row 1 loads lang.fr.
			if (languageIndex >= 0 && panel) {
				loadStrings(languageFiles[availableLanguages[languageIndex]]);
				screenState = SPLASH_SCREEN;
				repaint();
			}
		}

		// While hidden, only two zones respond. The bottom-left one restarts the timer and clears
		// every pause flag, and the bottom-right one exits.
		if (hidden) {
			if (screenState == GAME && x > 0
					&& x <= (pauseButton.getWidth() + 4)
					&& y > (8 * pauseButton.getHeight() - this.getHeight() / 20) && suspended) {
				startTimer();
				suspended = false;
				paused = false;
				hidden = false;
				pauseButton.setFrame(0);
			} else if (x >= (6 * (cornerImage.getWidth()) - 4)
					&& y >= (8 * (cornerImage.getHeight()) - this.getHeight() / 20)) {
				exitGame(g);
			}
		} else { // This processes the incoming touches when we are not in hidden
					// mode

			if (screenState == GAME) {
				// The bottom-right corner leaves the game for the title. Resetting scrollpos makes
				// help and about start at the top next time.
				if (x >= (6 * (cornerImage.getWidth()) - 4)
						&& y >= (8 * (cornerImage.getHeight()) - this
								.getHeight() / 20)) {
					scrollpos = 0;
					suspended = false;
					screenState = TITLE_SCREEN;
				}
				System.out.println("x:" + x + "y:" + y);

				// pause button
				if (screenState == GAME
						&& x > 0
						&& x <= (pauseButton.getWidth() + 2)
						&& y >= (8 * (cornerImage.getHeight()) - this
								.getHeight() / 20) && !paused && !gameOver
						&& !hidden) {
					// Pausing needs the button to be visible and the game not already suspended.
					// Returning at once keeps the switch below from also treating this touch as a
					// steer.
					if (!suspended && pauseButton.isVisible()) {
						suspended = true;
						paused = true;
						pauseButton.setFrame(1);

						stopTimer();
						repaint();
						return;
					}
				} else if (x > 0
						&& x <= (pauseButton.getWidth() + 2)
						&& y >= (8 * (cornerImage.getHeight()) - this
								.getHeight() / 20) && !hidden && !gameOver) {

					// If paused, activate on touch of play
					System.out.println("X====" + x + "&& Y====" + y);
					// Resume path: the same bottom-left zone, touched while paused, restarts the
					// timer.
					if (pauseButton.isVisible()) {
						if (paused) {
							System.out
									.println("play button is pressed to continue");
							pauseButton.setFrame(0);
							paused = false;
							suspended = false;
							startTimer();
							stateChanged = 0;
						}
					}
				}
			}
		}

		// Title hit rows are measured upward from height - 70, so they follow the screen height
		// rather than the painted menuY. For example, height 320 gives menuBottom 250, so row 4
		// covers y 251 to 276 and row 0 covers y 143 to 168.
		int menuLeft = this.getWidth() / 4 + 5;
		int menuBottom = this.getHeight() - 70;
		System.out.println("X::" + x + "Y::" + y);

		switch (screenState) {

		case GAME: {
			boolean inRange = false;
			// inRange marks the bottom-left and bottom-right button zones, so touches there do not
			// steer.
			if (((x > 0 && x <= cornerImage.getWidth()) && (y >= (8 * (cornerImage.getHeight()) - this
					.getHeight() / 22) && y < this.getHeight()))
					|| ((x >= (6 * (cornerImage.getWidth()) - 2) && x < this
							.getWidth())
							&& (y >= (8 * (cornerImage.getHeight()) - this
									.getHeight() / 22) && y < this.getHeight()))) {
				inRange = true;
			}

			// Outside those zones, a touch on the left half is passed on as KEY_NUM4 and one on
			// the right half as KEY_NUM6.
			if (!(gameOver) && !paused && inRange == false
					&& x > 0 && x <= this.getWidth() / 2 && y > 0
					&& y <= this.getHeight()) {
				// Game is running.
				handleKey(Canvas.KEY_NUM4);
			} else if (!(gameOver) && !paused && inRange == false
					&& x > this.getWidth() / 2 && x <= this.getWidth()
					&& y > 0 && y <= this.getHeight()) {
				handleKey(Canvas.KEY_NUM6);
			}

			// The restart button only answers after more than five game-over frames.
			if (gameOver && gameOverFrames > 5) {
				if ((x > 0)
						&& (x <= pauseButton.getWidth())
						&& (y >= (8 * (cornerImage.getHeight()) - this
								.getHeight() / 22))) {
					System.out.println("game over pause screen redo");
					// Restart sequence: the subclass receives KEY_NUM5, the game-over player is
					// released, the flags are cleared and startGame runs. The return skips the
					// rest of the handling.
					handleKey(Canvas.KEY_NUM5);
					System.out
							.println("whether m excuting gameee..???");
					stopGameOverSound();

					gameOver = false;
					suspended = false;
					startGame();
					return;
				}
			}
			break;
		}

		case HELP:
			// The back zone returns to the title. Touches near the centre of the top or bottom
			// third scroll through keyPressed, so the same scroll limits apply.
			if (x >= (6 * (cornerImage.getWidth()) - 4)
					&& y >= (8 * (cornerImage.getHeight()) - this.getHeight() / 20)) {
				scrollpos = 0;
				screenState = TITLE_SCREEN;
			}
			if (x >= this.getWidth() / 2 - rightImage.getWidth()
					&& x <= this.getWidth() / 2 + rightImage.getWidth()
					&& y <= this.getHeight() / 3) {
				keyPressed(Canvas.KEY_NUM2);
			}
			if (x >= this.getWidth() / 2 - (2 * rightImage.getWidth())
					&& x <= this.getWidth() / 2 + (2 * rightImage.getWidth())
					&& y >= (2 * this.getHeight() / 3)) {
				keyPressed(Canvas.KEY_NUM8);
			}
			this.repaint();
			break;

		case VOLUME:
			if (x >= (6 * (cornerImage.getWidth()) - 4)
					&& y >= (8 * (cornerImage.getHeight()) - this.getHeight() / 20)) {
				screenState = TITLE_SCREEN;
				// Leaves the switch so the same touch does not also change the volume.
				break;
			}

			// The right-edge zone raises and the left-edge zone lowers the volume through
			// keyPressed. Each zone is three arrow widths wide and spans three arrow heights above
			// and below mid-screen.
			if (x >= (this.getWidth() - (3 * rightImage.getWidth()))
					&& y >= (this.getHeight() / 2 - 3 * rightImage.getHeight())
					&& y <= (this.getHeight() / 2 + 3 * rightImage.getHeight())) {
				keyPressed(Canvas.KEY_NUM6);
				this.repaint();
			} else if (x <= (3 * rightImage.getWidth())
					&& y >= (this.getHeight() / 2 - 3 * rightImage.getHeight())
					&& y <= (this.getHeight() / 2 + 3 * rightImage.getHeight())) {
				keyPressed(Canvas.KEY_NUM4);
				this.repaint();
			}
			break;

		case ABOUT:
			if (x >= (6 * (cornerImage.getWidth()) - 4)
					&& y >= (8 * (cornerImage.getHeight()) - this.getHeight() / 20)) {
				scrollpos = 0;
				screenState = TITLE_SCREEN;
			}
			if (x >= this.getWidth() / 2 - (2 * rightImage.getWidth())
					&& x <= this.getWidth() / 2 + (2 * rightImage.getWidth())
					&& y <= this.getHeight() / 3) {
				keyPressed(Canvas.KEY_NUM2);
			}
			if (x >= this.getWidth() / 2 - (2 * rightImage.getWidth())
					&& x <= this.getWidth() / 2 + (2 * rightImage.getWidth())
					&& y >= (2 * this.getHeight() / 3)) {
				keyPressed(Canvas.KEY_NUM8);
			}
			this.repaint();
			break;

		case TITLE_SCREEN: {
			int count = -1;
			boolean panel = false;
			if (x >= menuLeft && x < this.getWidth() / 2 + this.getWidth() / 4) {
				if (y > menuBottom && y < menuBottom + menuSpacing) {
					count = 4;
					panel = true;
				} else if (y > menuBottom - menuSpacing && y < menuBottom) {
					count = 3;
					panel = true;
				} else if (y > menuBottom - (2 * menuSpacing)
						&& y < menuBottom - menuSpacing) {
					count = 2;
					panel = true;
				} else if (y > menuBottom - (3 * menuSpacing)
						&& y < menuBottom - 2 * menuSpacing) {
					count = 1;
					panel = true;
				} else if (y > menuBottom - (4 * menuSpacing)
						&& y < menuBottom - 3 * menuSpacing) {
					count = 0;
					panel = true;
				}
			}
			if (count >= 0 && panel) {
				menuIndex = count;
				// Menu position doubles as the screen state. Items 0 to 4 must stay in the same
				// order as GAME, HELP, VOLUME, ABOUT and EXIT.
				scrollpos = 0;
				screenState = menuIndex;
				if (screenState == GAME) {
					startGame();
					startTimer();
				}
			}
			repaint();
			break;
		}
		}
	}

	/**
	 * Handles the keypad: LANGUAGE keys first, then either the hidden-state keys or the pause and
	 * leave keys, followed by a switch on the state. Any exception is logged and the key is
	 * dropped.
	 */
	public void keyPressed(int keyCode) {
		int gameAction = getGameAction(keyCode);
		Graphics g = this.getGraphics();
		try {
			if (screenState == LANGUAGE) {
				if ((gameAction == GameCanvas.DOWN)
						|| (keyCode == GameCanvas.KEY_NUM8)) {
					System.out.println("count:::" + languageIndex);
					// DOWN steps languageIndex through 0 to 5 and wraps from 5 back to 0. The
					// strings load at once, so the prompt changes while browsing.
					if (languageIndex > languageFiles.length - 2) {
						languageIndex = 0;
					} else {
						languageIndex++;
					}
					loadStrings(languageFiles[availableLanguages[languageIndex]]);
				}

				if ((gameAction == GameCanvas.UP)
						|| (keyCode == GameCanvas.KEY_NUM2)) {
					languageIndex--;
					if (languageIndex < 0) {
						languageIndex = languageFiles.length - 1;
					}
					loadStrings(languageFiles[availableLanguages[languageIndex]]);
				}
				// FIRE confirms the choice and moves to the splash screen, which run then
				// advances.
				if (gameAction == GameCanvas.FIRE
						|| (keyCode == GameCanvas.KEY_NUM5)) {
					loadStrings(languageFiles[availableLanguages[languageIndex]]);
					screenState = SPLASH_SCREEN;
				}
				repaint();
			}
			// While hidden, * resumes and # saves and exits.
			if (hidden) {
				if (screenState == GAME && keyCode == GameCanvas.KEY_STAR && suspended) {
					startTimer();
					stateChanged = 0;
					suspended = false;
					paused = false;
					hidden = false;
				} else if (keyCode == GameCanvas.KEY_POUND) {
					System.out.println(".....state hide bool...");
					saveProgress();
					exitGame(g);
				}
			} else {

				// In a running game, * pauses and a second * resumes. # saves and returns to the
				// title. The else-if chain lets only one of these act per key.
				if (!suspended && !paused && screenState == GAME && keyCode == GameCanvas.KEY_STAR && !gameOver) {
					System.out.println("hidepause");
					paused = true;
					pauseButton.setFrame(1);
					suspended = true;
					stopGameOverSound();
					stopTimer();
					repaint();
				} else if (paused && keyCode == GameCanvas.KEY_STAR && screenState == GAME && !gameOver) {
					// This continues the game after pause
					startTimer();
					paused = false;
					pauseButton.setFrame(0);
					suspended = false;
					stateChanged = 0;
					repaint();
				} else if (keyCode == GameCanvas.KEY_POUND && screenState == GAME && !gameOver) {
					try {
						System.out.println(".....state hide bool1...");
						if (screenState == GAME) {
							stopTimer();

							stopGameOverSound();

							saveProgress();
						}
						stateChanged = 0;
						screenState = TITLE_SCREEN;
						repaint();
					} catch (Exception ex) {
					}
				}
				// This selects the appropriate options
				// on the menu.
				switch (screenState) {

				case GAME:
					// Every key in GAME is passed to the subclass as well, including * and #.
					handleKey(keyCode);
					break;

				case HELP:

					if ((gameAction == GameCanvas.FIRE)
							|| (keyCode == GameCanvas.KEY_NUM5) || (keyCode == GameCanvas.KEY_POUND)) {
						System.out.println(".....state help...");
						screenState = TITLE_SCREEN;
						stateChanged = 0;
						repaint();
					}
					// Scrolling up is allowed while scrollpos > 0, given visibleLines > 0. Scrolling
					// down stops once the last page is visible, when scrollpos reaches lineCount -
					// visibleLines.
					if (((gameAction == GameCanvas.UP)
							|| (keyCode == GameCanvas.KEY_NUM2)) && visibleLines * scrollpos > 0) {
						scrollpos--;
					} else if (((gameAction == GameCanvas.DOWN)
							|| (keyCode == GameCanvas.KEY_NUM8)) && scrollpos < lineCount - visibleLines) {
						scrollpos++;
					}
					repaint();
					break;

				case ABOUT:
					if ((gameAction == GameCanvas.FIRE)
							|| (keyCode == GameCanvas.KEY_NUM5) || (keyCode == GameCanvas.KEY_POUND)) {
						System.out.println(".....state about...");
						screenState = TITLE_SCREEN;
						stateChanged = 0;
						repaint();
					}
					if (((gameAction == GameCanvas.UP)
							|| (keyCode == GameCanvas.KEY_NUM2)) && visibleLines * scrollpos > 0) {
						scrollpos--;
					} else if (((gameAction == GameCanvas.DOWN)
							|| (keyCode == GameCanvas.KEY_NUM8)) && scrollpos < lineCount - visibleLines) {
						scrollpos++;
					}
					repaint();
					break;

				case VOLUME:
					if ((gameAction == GameCanvas.FIRE)
							|| (keyCode == GameCanvas.KEY_POUND)) {
						System.out.println(".....state sound...");
						screenState = TITLE_SCREEN;

						stateChanged = 0;
						repaint();
					}

					// Each step changes the player level by 20. Reaching 0 turns soundOn off, and
					// any step up turns it back on; for example, going from 1 to 0 sets level 0
					// and mutes.
					if ((gameAction == GameCanvas.LEFT)
							|| (keyCode == GameCanvas.KEY_NUM4)) {
						if (volume > 0) {
							volume--;
							// Existing players get the new level at once, and players built later
							// read volume when they are created.
							if (collisionPlayer != null) {
								collisionVolume.setLevel(volume * 20);
							}

							if (gameOverPlayer != null) {
								gameOverVolume.setLevel(volume * 20);
							}

						}
						if (volume == 0) {
							soundOn = false;
						}
						screenState = VOLUME;
						stateChanged = 0;
						repaint();
					} else if ((gameAction == GameCanvas.RIGHT)
							|| (keyCode == GameCanvas.KEY_NUM6)) {
						if (volume < 5) {
							soundOn = true;
							volume++;

							if (collisionPlayer != null) {
								collisionVolume.setLevel(volume * 20);
							}

							if (gameOverPlayer != null) {
								gameOverVolume.setLevel(volume * 20);
							}

						}
						screenState = VOLUME;
						repaint();
					}
					repaint();
					break;

				case HI_SCORE:
					if ((gameAction == GameCanvas.FIRE)
							|| (keyCode == GameCanvas.KEY_NUM5) || (keyCode == GameCanvas.KEY_POUND)) {
						System.out.println(".....state hscore...");
						screenState = TITLE_SCREEN;
						stateChanged = 0;
						repaint();
					}
					break;

				case TITLE_SCREEN:
					if ((gameAction == GameCanvas.DOWN)
							|| (keyCode == GameCanvas.KEY_NUM8)) {
						// Wraps around: with five items, DOWN from 4 goes to 0 and UP from 0 goes
						// to 4.
						if (menuIndex > menuCount - 2) {
							menuIndex = 0;
						} else {
							menuIndex++;
						}
						repaint();
					}
					if ((gameAction == GameCanvas.UP)
							|| (keyCode == GameCanvas.KEY_NUM2)) {
						menuIndex--;
						if (menuIndex < 0) {
							menuIndex = menuCount - 1;
						}
						repaint();
					}
					if ((gameAction == GameCanvas.FIRE)
							|| (keyCode == GameCanvas.KEY_NUM5)) {
						scrollpos = 0;
						// Depends on the menu order matching the state values. The collision
						// player is released before any screen change.
						screenState = menuIndex;
						stopCollisionSound();
						if (screenState == GAME) {
							if (suspended) {
								suspended = false;
							}
							startTimer();
							startGame();

							stateChanged = 0;
							screenState = GAME;
						}
						repaint();
					}
					repaint();
					break;

				case LEVEL: {
					if (keyCode == GameCanvas.KEY_POUND) {
						System.out.println(".....state level...");

						screenState = TITLE_SCREEN;

						stateChanged = 0;
						repaint();
					}
					if ((gameAction == GameCanvas.RIGHT)
							|| (keyCode == GameCanvas.KEY_NUM6)) {
						// Cycles through 1 to 12: RIGHT from 12 goes to 1 and LEFT from 1 goes to
						// 12.
						if (selectedLevel < 12) {
							selectedLevel++;
						} else {
							selectedLevel = 1;
						}
					} else if ((gameAction == GameCanvas.LEFT)
							|| (keyCode == GameCanvas.KEY_NUM4)) {
						if (selectedLevel > 1) {
							selectedLevel--;
						} else {
							selectedLevel = 12;
						}
					}
					if ((gameAction == GameCanvas.FIRE)
							|| (keyCode == GameCanvas.KEY_NUM5)) { // Selects
																	// a chosen
																	// level and
																	// inits the
																	// game
						if (selectedLevel <= unlockedLevel) {
							level = selectedLevel;
							if (suspended) {
								suspended = false;
							}
							startTimer();
							startGame();
							System.out
									.println("inside init method");

							stateChanged = 0;
							screenState = GAME;
						}
					}
					repaint();
					break;
				}

				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	abstract void handleKey(int keyCode);

	/**
	 * Blocks the calling thread. An interrupt ends the wait early and is only logged.
	 */
	private static void sleepSeconds(int delay) {
		try {

			// Multiplies by 1000 because Thread.sleep takes milliseconds.
			Thread.sleep(delay * 1000);

		} catch (InterruptedException iex) {
			iex.printStackTrace();
		}
	}

	/**
	 * Game loop thread, started from the constructor. It re-decides the first screen from
	 * languageCount, then spins while running is true. Each non-suspended pass advances
	 * SPLASH_SCREEN to SECOND_SPLASH to TITLE_SCREEN, with a two second sleep before each step. It
	 * repaints TITLE_SCREEN and LEVEL on every pass. In GAME it draws directly to the off-screen
	 * canvas graphics and flushes.
	 */
	public void run() {

		Graphics g = this.getGraphics();

		if (languageCount == 1) {
			screenState = SPLASH_SCREEN;

		} else {
			screenState = LANGUAGE;
		}

		
		// The loop has no sleep of its own, so TITLE_SCREEN and LEVEL queue a repaint on every
		// pass.
		while (running) {
			if (!suspended) {
				if (screenState == SPLASH_SCREEN) {
					sleepSeconds(2);
					screenState = SECOND_SPLASH;
					this.repaint();
				} else if (screenState == SECOND_SPLASH) {
					sleepSeconds(2);
					screenState = TITLE_SCREEN;
					this.repaint();
				} else if (screenState == TITLE_SCREEN) {
					this.repaint();
				} else if (screenState == LEVEL) {
					this.repaint();
				} else if (screenState == GAME) {
					if (hidden) {
						drawSuspendedScreen(g);
						this.flushGraphics();
					} else {
						// Nothing in this class raises redrawPending. A positive value triggers
						// one redraw and is then cleared, so several requests between passes merge
						// into one frame.
						if (redrawPending > 0) {
							drawGame(g);
							redrawPending = 0;
							this.flushGraphics();
						}
					}
					// When paused is set, the frame is drawn and flushed on every pass.
					if (paused) {
						System.out
								.println("game paused.................");
						drawGame(g);
						this.flushGraphics();
					}
				}
			}
		}

	}

	/**
	 * Key releases and repeats are ignored, so holding a key does not repeat its action.
	 */
	protected void keyReleased(int keyCode) {

	}

	protected void keyRepeated(int keyCode) {

	}

}
