/*
 * Runs a colour-matching arcade game on a MIDP GameCanvas: balls of four colours enter from the
 * screen edges and travel toward a four-part cluster, and the player turns the cluster left or
 * right so that the part with each ball's colour meets it. drawGame is the per-frame driver. It
 * spawns balls and calls moveBalls to move them and test them against four invisible zone sprites
 * placed by layoutZones. It also advances the stage when score reaches levelTarget, slides the
 * cluster during the round transition and paints everything into a frame buffer. handleKey records
 * rotate requests; the next drawGame shows a 45 degree half-step, and advanceRotation later
 * commits it through rotateKeys, which keeps keyOrder, the colour indices, the rotated images and
 * the four zone keys in step. startGame must follow the constructor, which loads every image, and
 * the best score is read from and written to a record store named BestScore through the inherited
 * model.
 */
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * State reached through super (gameOver, paused, bestScore, the timer, texts, the record model,
 * the pause button) and the sound and overlay methods called without a receiver come from the
 * superclass chain, not from this class.
 */
public final class GameScreen extends GameScreen2 {

    private EMidlet midlet;
    private Image background;
    private Image blankImage;
    private Image scoreIcon;
    private Image roundImage;
    private Image tapImage;
    /**
     * Current cluster images, one per art set and indexed by imageSet. rotateKeys, applyHit and
     * the rotate requests replace the entry for the active set with turned or enlarged copies.
     */
    private Image blueImages[] = new Image[4];
    private Image greenImages[] = new Image[4];
    private Image yellowImages[] = new Image[4];
    private Image redImages[] = new Image[4];
    /**
     * Untouched copies of the cluster art, loaded from the same files as the arrays above and
     * never reassigned in this class. rotateKeys and the rotate requests start from these rather
     * than from the current image, so each new angle is resampled once from the original art.
     */
    private Image blueBaseImages[] = new Image[4];
    private Image greenBaseImages[] = new Image[4];
    private Image yellowBaseImages[] = new Image[4];
    private Image redBaseImages[] = new Image[4];
    /**
     * Ball art per set and colour; assignBallColor picks from here and from the shadow arrays
     * below by imageSet.
     */
    private Image blueSpriteImages[] = new Image[4];
    private Image greenSpriteImages[] = new Image[4];
    private Image yellowSpriteImages[] = new Image[4];
    private Image redSpriteImages[] = new Image[4];
    private Image blueShadowImages[] = new Image[4];
    private Image greenShadowImages[] = new Image[4];
    private Image yellowShadowImages[] = new Image[4];
    private Image redShadowImages[] = new Image[4];
    private Sprite backgroundSprite;
    /**
     * Hit areas built from the blank image and never painted, so only their rectangles matter.
     * layoutZones places them on a 2 by 2 grid anchored at roundSprite, and moveBalls tests each
     * ball against them in the order blue, green, red, yellow.
     */
    private Sprite blueZone;
    private Sprite greenZone;
    private Sprite redZone;
    private Sprite yellowZone;
    private Sprite roundSprite;
    private Sprite tapLeftSprite;
    private Sprite tapRightSprite;
    /**
     * Four reusable ball slots. drawGame spawns into a slot only when its sprite is hidden and
     * ballActive is false.
     */
    private Sprite ballSprites[] = new Sprite[4];
    /**
     * True from spawn until the ball's first zone contact. Clearing it on contact means each ball
     * is judged once, whether it scores or ends the game.
     */
    private boolean ballActive[] = new boolean[4];
    private Sprite ballShadowSprites[] = new Sprite[4];
    /**
     * Quarter-turn counter that wraps within 0 to 3 on every manual or automatic turn.
     */
    private int rotation;
    /**
     * Colour letter each zone currently accepts. rotateKeys copies them from keyOrder: blue from
     * index 0, green from 1, yellow from 2 and red from 3.
     */
    private char blueKey;
    private char greenKey;
    private char yellowKey;
    private char redKey;
    /**
     * Colour letter of the ball in each slot, written by assignBallColor and compared with a
     * zone's key on contact.
     */
    private char ballColors[];
    /**
     * Colour letters in zone order. Indices 0, 1, 2 and 3 belong to the top-left, top-right,
     * bottom-right and bottom-left zones, so shifting the array by one place moves every colour
     * one corner clockwise.
     */
    private char keyOrder[];
    /**
     * Route tag per slot, set at spawn in stages 2, 4, 7 and 9 and read by moveBalls through its
     * prefix.
     */
    private String ballMoves[];
    /**
     * All 24 orderings of the four colour letters, six starting with each letter. startGame copies
     * one random row into keyOrder.
     */
    private char keyPermutations[][];
    /**
     * A single row of base angles. A colour at keyOrder index k is drawn turned by
     * rotationAngles[0][k], so a colour at index 2 is drawn at 180 degrees.
     */
    private int rotationAngles[][];
    /**
     * Per-colour draw nudge. Slots 0 to 3 hold blue, green, yellow and red, and setOffsets fills
     * them for the frame that shows a hit.
     */
    private int ballOffsetX[];
    private int ballOffsetY[];
    /**
     * Score at which the current stage ends. advanceStage raises it by levelStep.
     */
    private int levelTarget;
    private int levelStep;
    /**
     * spawnCount counts spawns made while no ball was on screen. drawGame stops spawning once it
     * equals spawnLimit, and advanceStage resets it to 0.
     */
    private int spawnCount;
    private int spawnLimit;
    /**
     * One-shot guard for the key swap in stages 8, 10 and 16+6k. It reopens only when the ball in
     * slot pendingBall scores in the blue or green zone.
     */
    private boolean topFlipDone;
    private boolean anyBallVisible;
    private String moveDirection;
    /**
     * True while the cluster slides to the new stage's position. It blocks spawning and the rotate
     * half-step, and drawGame shows texts[19] meanwhile.
     */
    private boolean roundTransition;
    private char roundDirection;
    private boolean initialized;
    /**
     * One-shot guard for the automatic turn in stages 14, 15, 20+6k and 21+6k; every scoring hit
     * clears it.
     */
    private boolean rotationTriggered;
    /**
     * Set once the current target has triggered advanceStage, so the stage cannot advance twice
     * for one target. It is cleared whenever score differs from levelTarget.
     */
    private boolean roundEnding;
    /**
     * Keeps layoutZones from clearing the balls again on every frame while score stays at
     * levelTarget; each scoring hit resets it.
     */
    private boolean levelCleared;
    /**
     * Set by a scoring hit in moveBalls. While it is true, handleKey ignores the rotate keys.
     */
    private boolean hitThisFrame;
    /**
     * One-shot guard for the stage 11 key swap. It reopens when slot pendingBall scores in the red
     * or yellow zone.
     */
    private boolean bottomFlipDone;
    /**
     * Rotate requests from handleKey. The next drawGame consumes each one and clears it.
     */
    private boolean rotateLeftRequested;
    private boolean rotateRightRequested;
    /**
     * Each hint sprite stays visible until the player has turned that way twice, that is until
     * leftRotations or rightRotations reaches 2.
     */
    private boolean showLeftTap;
    private boolean showRightTap;
    /**
     * Frames a shown half-step has waited. advanceRotation commits the shift once this is above 0.
     */
    private int rotationWait;
    /**
     * True between showing a 45 degree half-step image and committing the matching keyOrder shift.
     */
    private boolean rotating;
    private Font font;
    /**
     * Position of each colour letter in keyOrder, kept by updateIndices and used to look up that
     * colour's angle.
     */
    private int blueIndex;
    private int greenIndex;
    private int yellowIndex;
    private int redIndex;
    private int score;
    /**
     * Frames spent with score equal to levelTarget. The stage advances on the third such frame.
     */
    private int idleTicks;
    /**
     * Direction for the pending commit: 0 after a right request and 1 after a left one, passed on
     * to rotateKeys.
     */
    private int rotationDirection;
    /**
     * random drives the rolls and ball colours, layoutRandom the starting permutation, and
     * spawnRandom the art set.
     */
    private Random random;
    private Random layoutRandom;
    private Random spawnRandom;
    /**
     * Frames since the last spawn, compared with spawnInterval in drawGame.
     */
    private int spawnTicks;
    /**
     * scrollOffset wraps within plus or minus scrollRange. scrollRange also sets how far beyond
     * the top or bottom edge balls spawn.
     */
    private int scrollOffset;
    private int scrollRange;
    /**
     * Result of the most recent randomRoll. The spawn code reads it back in its second branch.
     */
    private int lastRandom;
    private int permutationIndex;
    /**
     * Active art set, 0 to 3, used as the index into every image array.
     */
    private int imageSet;
    /**
     * Pixels a ball moves per frame. startGame sets the slow, fast and fastest values to 9, 11 and
     * 13.
     */
    private int scrollSpeed;
    /**
     * Slot whose crossing fired the last key swap, so the matching guard reopens only when that
     * ball scores.
     */
    private int pendingBall;
    private int slowSpeed;
    private int fastSpeed;
    private int fastestSpeed;
    /**
     * Current stage, starting at 1. Stages 1 to 15 each have their own rules. From 16 on, stage s
     * follows the pattern at (s - 16) % cycleLength, so stages 16, 22 and 28 share rules.
     */
    private int stage;
    /**
     * Scroll speeds for the six repeating stages 16 to 21. speeds starts as a copy of baseSpeeds,
     * and each entry gains 1 whenever a stage 21+6k ends.
     */
    private int baseSpeeds[];
    private int speeds[];
    /**
     * X positions that the sideways-jumping balls of stages 6, 12, 13 and 17+6k snap to: just left
     * of the left column or just right of the right one.
     */
    private int leftLimit;
    private int rightLimit;
    /**
     * Distance verticalOffset travels before the round transition stops, set by computeRoundEnd.
     */
    private int roundEndOffset;
    /**
     * Screen centre and height, cached by startGame.
     */
    private int centerX;
    private int screenHeight2;
    /**
     * Vertical shift of the cluster and roundSprite. It moves by roundOffset per frame during a
     * transition and then stays at its final value for the rest of the stage.
     */
    private int verticalOffset;
    /**
     * Frames between spawns for the current stage; drawGame recomputes it every frame.
     */
    private int spawnInterval;
    /**
     * Scoring hits this frame. drawGame turns a nonzero count into flashTimer = 30 and resets the
     * count.
     */
    private int hitCount;
    /**
     * Size of the unrotated cluster image. A hit enlarges the matching image to 30 pixels more
     * than this in each direction.
     */
    private int ballWidth;
    private int ballHeight;
    /**
     * 1-based set number used to build the resource names while loading.
     */
    private int setNumber;
    /**
     * Restore counter for the hit flash. A value of 30 makes the next frame call applyHit again
     * with lastHitColor and then reset it to 0.
     */
    private int flashTimer;
    /**
     * Colour letter of the most recent scoring hit, used again by the flash restore.
     */
    private char lastHitColor;
    /**
     * Pixels the cluster slides per transition frame, 30 after startGame.
     */
    private int roundOffset;
    /**
     * Length of the repeating stage pattern after stage 15, 6 after startGame.
     */
    private int cycleLength;
    /**
     * Degrees of the half-step image shown before a key shift is committed, 45 after startGame.
     */
    private int rotationStep;
    /**
     * Number of presses in each direction; two presses hide that direction's hint.
     */
    private int leftRotations;
    private int rightRotations;
    /**
     * Paint counters that advance each hint sprite's animation frame on every fourth paint.
     */
    private int leftTapFrame;
    private int rightTapFrame;
    private int resetCounter;

    /**
     * Loads every image the game uses and builds the sprites. Each art set's cluster images are
     * loaded twice, once into the working arrays and once into the base arrays. A resource that
     * fails to load throws, the catch prints a message, and every field after it stays unassigned.
     * The three Random instances are created after the try, so they exist even when loading fails.
     */
    public GameScreen(EMidlet midlet) {
        // Base angles for keyOrder positions 0 to 3, wrapped below as the single row of
        // rotationAngles.
        int[] angles = {
            0, 90, 180, 270
        };
        rotation = 0;
        blueKey = 'B';
        greenKey = 'G';
        yellowKey = 'Y';
        redKey = 'R';
        ballColors = new char[]{
            'B', 'G', 'Y', 'R'
        };
        keyOrder = new char[]{
            'B', 'G', 'Y', 'R'
        };
        ballMoves = new String[]{
            "", "", "", ""
        };
        keyPermutations = new char[][]{
            {
            'B', 'G', 'Y', 'R'
        }, {
            'B', 'G', 'R', 'Y'
        }, {
            'B', 'R', 'Y', 'G'
        }, {
            'B', 'R', 'G', 'Y'
        }, {
            'B', 'Y', 'G', 'R'
        }, {
            'B', 'Y', 'R', 'G'
        },
        {
            'G', 'Y', 'R', 'B'
        }, {
            'G', 'Y', 'B', 'R'
        }, {
            'G', 'B', 'R', 'Y'
        }, {
            'G', 'B', 'Y', 'R'
        }, {
            'G', 'R', 'B', 'Y'
        }, {
            'G', 'R', 'Y', 'B'
        },
        {
            'Y', 'R', 'B', 'G'
        }, {
            'Y', 'R', 'G', 'B'
        }, {
            'Y', 'G', 'R', 'B'
        }, {
            'Y', 'G', 'B', 'R'
        }, {
            'Y', 'B', 'G', 'R'
        }, {
            'Y', 'B', 'R', 'G'
        },
        {
            'R', 'B', 'G', 'Y'
        }, {
            'R', 'B', 'Y', 'G'
        }, {
            'R', 'Y', 'B', 'G'
        }, {
            'R', 'Y', 'G', 'B'
        }, {
            'R', 'G', 'B', 'Y'
        }, {
            'R', 'G', 'Y', 'B'
        }
        };
        rotationAngles = (new int[][]{
            angles
        });
        ballOffsetX = (new int[]{
            0, 0, 0, 0
        });
        ballOffsetY = (new int[]{
            0, 0, 0, 0
        });
        topFlipDone = false;
        anyBallVisible = false;
        roundTransition = false;
        rotationTriggered = false;
        roundEnding = false;
        levelCleared = false;
        bottomFlipDone = false;
        rotateLeftRequested = false;
        rotateRightRequested = false;
        showLeftTap = false;
        showRightTap = false;
        rotationWait = 0;
        rotating = false;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        score = 0;
        spawnTicks = 0;
        pendingBall = 0;
        // Speeds for the six repeating stages. speeds is the working copy that advanceStage raises
        // and startGame resets from baseSpeeds.
        baseSpeeds = (new int[]{
            15, 11, 17, 15, 11, 11
        });
        speeds = (new int[]{
            15, 11, 17, 15, 11, 11
        });
        leftLimit = 0;
        rightLimit = 0;
        roundEndOffset = 0;
        flashTimer = 0;
        rotationStep = 0;
        leftRotations = 0;
        rightRotations = 0;
        leftTapFrame = 0;
        rightTapFrame = 0;
        resetCounter = 0;
        this.midlet = midlet;
        super.level = 1;
        super.menuIndex = 0;
        GameScreen mss = this;
        try {
            // Every image is read from the root of the application's resources.
            mss.blankImage = Image.createImage("/dummy.png");
            mss.scoreIcon = Image.createImage("/score.png");
            mss.background = Image.createImage("/bg3.png");
            mss.tapImage = Image.createImage("/tap.png");
            mss.cornerImage = Image.createImage("/menu.png");
            mss.rightImage = Image.createImage("/right.png");
            mss.leftImage = Image.createImage("/left.png");
            Image.createImage("/up.png");
            Image.createImage("/down.png");
            mss.buttonImage = Image.createImage("/button.png");
            mss.retryImage = Image.createImage("/retry.png");
            // The button image holds two frames side by side, so each frame is half its width.
            mss.pauseButton = new Sprite(mss.buttonImage, mss.buttonImage.getWidth() / 2, mss.buttonImage.getHeight());
            // Sets 1 to 4 fill array indices 0 to 3; setNumber keeps the 1-based number the file
            // names use.
            for (int i = 0; i < mss.blueImages.length; i++) {
                mss.setNumber = i + 1;
                mss.blueImages[i] = Image.createImage("/set" + mss.setNumber + "bblue.png");
                mss.greenImages[i] = Image.createImage("/set" + mss.setNumber + "bgreen.png");
                mss.yellowImages[i] = Image.createImage("/set" + mss.setNumber + "byellow.png");
                mss.redImages[i] = Image.createImage("/set" + mss.setNumber + "bred.png");
                // The base copies come from the same files as the working ones, so rotateImage can
                // later start from the original pixels.
                mss.blueBaseImages[i] = Image.createImage("/set" + mss.setNumber + "bblue.png");
                mss.greenBaseImages[i] = Image.createImage("/set" + mss.setNumber + "bgreen.png");
                mss.yellowBaseImages[i] = Image.createImage("/set" + mss.setNumber + "byellow.png");
                mss.redBaseImages[i] = Image.createImage("/set" + mss.setNumber + "bred.png");
                mss.blueSpriteImages[i] = Image.createImage("/set" + mss.setNumber + "sblue.png");
                mss.greenSpriteImages[i] = Image.createImage("/set" + mss.setNumber + "sgreen.png");
                mss.yellowSpriteImages[i] = Image.createImage("/set" + mss.setNumber + "syellow.png");
                mss.redSpriteImages[i] = Image.createImage("/set" + mss.setNumber + "sred.png");
                mss.blueShadowImages[i] = Image.createImage("/set" + mss.setNumber + "ablue.png");
                mss.greenShadowImages[i] = Image.createImage("/set" + mss.setNumber + "agreen.png");
                mss.yellowShadowImages[i] = Image.createImage("/set" + mss.setNumber + "ayellow.png");
                mss.redShadowImages[i] = Image.createImage("/set" + mss.setNumber + "ared.png");
            }

            mss.roundImage = Image.createImage("/round.png");
            mss.backgroundSprite = new Sprite(mss.background);
            mss.roundSprite = new Sprite(mss.roundImage);
            // roundSprite waits off-screen until layoutZones positions it.
            mss.roundSprite.setPosition(-100, -100);
            mss.blueZone = new Sprite(mss.blankImage);
            mss.greenZone = new Sprite(mss.blankImage);
            mss.redZone = new Sprite(mss.blankImage);
            mss.yellowZone = new Sprite(mss.blankImage);
            // The tap hint also has two frames, each half the image's width.
            mss.tapLeftSprite = new Sprite(mss.tapImage, mss.tapImage.getWidth() / 2, mss.tapImage.getHeight());
            mss.tapRightSprite = new Sprite(mss.tapImage, mss.tapImage.getWidth() / 2, mss.tapImage.getHeight());
            // Each slot starts with set 0's blue art, because imageSet is still 0 here;
            // pickImageSet and assignBallColor replace it later.
            for (int i = 0; i < mss.ballSprites.length; i++) {
                mss.ballShadowSprites[i] = new Sprite(mss.blueShadowImages[mss.imageSet]);
                mss.ballSprites[i] = new Sprite(mss.blueSpriteImages[mss.imageSet]);
                mss.ballActive[i] = false;
            }

            mss.showLeftTap = true;
            mss.showRightTap = true;
        } catch (Exception ex) {
            System.out.println("exception loadimages.........");
        }
        random = new Random();
        layoutRandom = new Random();
        spawnRandom = new Random();
    }

    /**
     * Resets all per-game state for a new run and prepares stage 1. It runs for the first game and
     * again for each restart from the game-over screen. It reads image sizes, so the constructor's
     * loading must have succeeded.
     */
    public final void startGame() {
        resetCounter = 0;
        rotation = 0;
        scrollOffset = 0;
        // A quarter of the width; on a 240 pixel wide screen balls spawn 60 pixels beyond the top
        // or bottom edge.
        scrollRange = getWidth() / 4;
        // 14 - 5 gives 9, and the two faster speeds come to 11 and 13.
        slowSpeed = 14 - 5;
        fastSpeed = slowSpeed + 2;
        fastestSpeed = fastSpeed + 2;
        scrollSpeed = slowSpeed;
        score = 0;
        centerX = getWidth() / 2;
        screenHeight2 = getHeight();
        verticalOffset = 0;
        // At stage 1 a new ball may spawn every 11 frames.
        spawnInterval = 14 - 3;
        idleTicks = 0;
        rotationDirection = 0;
        hitCount = 0;
        // Ten points per stage, so the first target is 10.
        levelStep = 10;
        levelTarget = levelStep;
        cycleLength = 6;
        spawnCount = 0;
        spawnLimit = levelStep;
        roundOffset = 30;
        rotationStep = 45;
        super.gameOverFrames = 0;
        stage = 1;
        leftLimit = centerX - blueSpriteImages[imageSet].getWidth();
        rightLimit = centerX;
        hitCount = 0;
        ballWidth = blueImages[imageSet].getWidth();
        ballHeight = blueImages[imageSet].getHeight();
        blueKey = 'B';
        greenKey = 'G';
        yellowKey = 'Y';
        redKey = 'R';
        hitThisFrame = false;
        rotationTriggered = false;
        roundEnding = false;
        levelCleared = false;
        super.gameOver = false;
        super.paused = false;
        topFlipDone = false;
        bottomFlipDone = false;
        anyBallVisible = false;
        moveDirection = "";
        roundTransition = false;
        initialized = false;
        super.newBest = false;
        super.newBestTicks = 0;

        GameScreen mss = this;
        // The remainder of nextInt by 24 lies in -23 to 23, and abs folds it into 0 to 23, one row
        // of keyPermutations.
        mss.permutationIndex = Math.abs(mss.layoutRandom.nextInt() % 24);

        for (int i = 0; i < 4; i++) {
            mss.keyOrder[i] = mss.keyPermutations[mss.permutationIndex][i];
        }
        // updateIndices runs now so that the angle lookups match the new keyOrder.
        mss.updateIndices();
        // Starting at 3 brings the first spawn forward: with an interval of 11, the first ball
        // comes on the 9th frame instead of the 12th.
        spawnTicks = 0 + 3;
        for (int i = 0; i < ballOffsetX.length; i++) { // clear offsets
            ballOffsetX[i] = 0;
            ballOffsetY[i] = 0;
        }

        for (int i = 0; i < baseSpeeds.length; i++) { // reset speeds
            speeds[i] = baseSpeeds[i];
        }

        // The right hint is the left one mirrored.
        tapLeftSprite.setPosition(-2, getHeight() / 2);
        tapRightSprite.setTransform(Sprite.TRANS_MIRROR);
        // The right hint sits at three quarters of the width and the left one just past the left
        // edge, both at half height.
        tapRightSprite.setPosition((getWidth() / 2) + (getWidth() / 4), getHeight() / 2);
        GameScreen mss1 = this;
        // The pause button goes back to frame 0 at the bottom-left corner.
        if (super.pauseButton != null) {
            mss1.pauseButton.setFrame(0);
            mss1.pauseButton.setPosition(0, mss1.getHeight() - mss1.buttonImage.getHeight());
            mss1.pauseButton.setVisible(true);
        }

        mss1 = this;
        // Hide every slot and mark it free, so drawGame can spawn into any of them.
        for (int i = 0; i < mss1.ballSprites.length; i++) {//4
            mss1.ballSprites[i].setVisible(false);
            mss1.ballShadowSprites[i].setVisible(false);
            mss1.ballActive[i] = false;
        }
        mss1.scrollOffset = 0;
        // initialized was set to false earlier in this method, so this block runs on every call.
        // It picks a fresh art set with new ball colours, places the zones, and rotateKeys(2)
        // renders the cluster for the new keyOrder and copies the zone keys.
        if (!initialized) {
            pickImageSet(); //choose a random set for ball artowrk
            layoutZones();
            rotateKeys(2);
            initialized = true;
        }
    }

    /**
     * Places roundSprite for the current stage, anchors the four zones to it and sets
     * roundDirection. drawGame calls it at the end of every frame, after any stage change and
     * transition step, so the zones follow verticalOffset.
     */
    private void layoutZones() {
        // On the frame score first equals levelTarget, every ball is hidden and its slot freed,
        // and spawnTicks restarts. levelCleared keeps this to one run while the score stays at the
        // target.
        if (score == levelTarget && !levelCleared) {
            for (int i = 0; i < ballOffsetX.length; i++) {
                ballOffsetX[i] = 0;
                ballOffsetY[i] = 0;
            }

            for (int i = 0; i < ballSprites.length; i++) {//4
                ballSprites[i].setVisible(false);
                ballShadowSprites[i].setVisible(false);
                ballActive[i] = false;
            }

            levelCleared = true;
            spawnTicks = 0;
        }
        // roundDirection holds 'U' or 'D'. It decides which way
        // verticalOffset moves during a round transition.
        if (stage == 1) {
            // Stage 1 parks the cluster near the bottom, three zone heights above the edge, and
            // ignores verticalOffset.
            roundSprite.setPosition(centerX - roundSprite.getWidth() / 2, screenHeight2 - 3 * blueZone.getHeight());
            roundDirection = 'U';
        } else if (stage == 3 || stage == 8 || stage == 10) {
            roundDirection = 'D';
            // Mid-screen stages subtract verticalOffset, so the zones move with the slide.
            roundSprite.setPosition(centerX - roundSprite.getWidth() / 2, screenHeight2 / 2 - roundSprite.getHeight() / 2 - verticalOffset);
        } else if (stage == 2 || stage == 4 || stage == 7 || stage == 9) {
            roundSprite.setPosition(centerX - roundSprite.getWidth() / 2, screenHeight2 - roundSprite.getHeight() / 2 - verticalOffset);
            roundDirection = 'U';
        } else if (stage == 5) {
            roundSprite.setPosition(centerX - roundSprite.getWidth() / 2, screenHeight2 / 2 - roundSprite.getHeight() / 2 - verticalOffset);
            roundDirection = 'U';
        } else if (stage == 6 || stage == 12 || stage == 14 || (stage >= 16 && (stage - 16) % cycleLength == 0) || (stage >= 18 && (stage - 18) % cycleLength == 0) || (stage >= 20 && (stage - 20) % cycleLength == 0)) {
            // From stage 16 on, the three tests in this branch together cover every even stage
            // (16, 18 and 20 plus multiples of 6), and the next branch covers every odd one. Even
            // stages park the cluster near the top and move it down.
            roundSprite.setPosition(centerX - roundSprite.getWidth() / 2, roundSprite.getHeight() / 4 - verticalOffset);
            roundDirection = 'D';
        } else if (stage == 11 || stage == 13 || stage == 15 || (stage >= 17 && (stage - 17) % cycleLength == 0) || (stage >= 19 && (stage - 19) % cycleLength == 0) || (stage >= 21 && (stage - 21) % cycleLength == 0)) {
            // Odd stages from 11 on park near the bottom and move up.
            roundSprite.setPosition(centerX - roundSprite.getWidth() / 2, screenHeight2 - 3 * blueZone.getHeight() - verticalOffset);
            roundDirection = 'U';
        }
        // Zone grid, with w and h the blank image's size: blue at the anchor, green 1.5w to its
        // right, red 1.5h below and yellow diagonally. With a 20 by 20 image anchored at (100,
        // 200), green sits at (130, 200), red at (100, 230) and yellow at (130, 230).
        if (blueZone != null) {
            blueZone.setPosition(roundSprite.getX(), roundSprite.getY());
        }
        if (greenZone != null) {
            greenZone.setPosition((roundSprite.getX() + greenZone.getWidth()) + greenZone.getWidth() / 2, roundSprite.getY());
        }
        if (redZone != null) {
            redZone.setPosition(roundSprite.getX(), (roundSprite.getY() + redZone.getHeight()) + redZone.getHeight() / 2);
        }
        if (yellowZone != null) {
            yellowZone.setPosition((roundSprite.getX() + yellowZone.getWidth()) + yellowZone.getWidth() / 2, (roundSprite.getY() + yellowZone.getHeight()) + yellowZone.getHeight() / 2);
        }
    }

    /**
     * Paints the game-over screen straight onto the display Graphics after the frame buffer: the
     * background, texts[9] as a heading, this run's score and the stored best, then the corner and
     * retry images in the bottom corners. The lines sit 40 pixels apart, starting a quarter of the
     * way down.
     */
    private void drawGameOver(Graphics g) {
        g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);

        g.setFont(super.normalFont);

        g.setColor(0xfa590f);

        g.drawString(texts[9], centerX, (screenHeight2) / 4 + 20, Graphics.HCENTER | Graphics.BASELINE);

        g.setColor(0xc0, 0xc0, 0xc0);

        g.drawString(texts[2] + score, centerX, (screenHeight2) / 4 + 60, Graphics.HCENTER | Graphics.BASELINE);

        g.drawString(texts[3] + ":" + super.bestScore, centerX, (screenHeight2) / 4 + 100, Graphics.HCENTER | Graphics.BASELINE);

        g.setColor(0xfa590f);

        g.drawImage(super.cornerImage, getWidth(), getHeight(), Graphics.RIGHT | Graphics.BOTTOM);

        g.drawImage(super.retryImage, 0, getHeight(), Graphics.LEFT | Graphics.BOTTOM);
    }

    //rotate the image
    private static Image rotateImage(Image src, float angle) {

        // Turns the picture clockwise on screen by angle degrees about its centre, keeping the
        // source size. Each destination pixel is mapped back into the source and takes the nearest
        // pixel; coordinates that fall outside are clamped to the nearest edge, so the corners
        // repeat edge colours instead of turning transparent. For 90 degrees on a 4 by 4 image,
        // destination (3, 2) reads source (2, 1).
        int srcw = src.getWidth();
        int srch = src.getHeight();

        int[] srcPixels = new int[srcw * srch];
        src.getRGB(srcPixels, 0, srcw, 0, 0, srcw, srch);

        int[] dstPixels = new int[srcw * srch];

        double angleRad = Math.PI * angle / 180.0;
        float cosine = (float) Math.cos(angleRad);
        float sine = (float) Math.sin(angleRad);

        // Sine and cosine scaled by 256 for 8-bit fixed point. (int) truncates toward zero, so at
        // 90 degrees cosine gives 0 and sine 256, and at 45 degrees both give 181.
        int aSin = (int) (256 * sine);
        int aCos = (int) (256 * cosine);

        int x0 = (srcw >> 1);
        int y0 = (srch >> 1);

        // y1 is the destination row measured from the centre row.
        int y1 = -(srch >> 1);
        for (int y = 0; y < srch; ++y) {
            int index = y * srcw;
            // source coordinates in 8-bit fixed point around the image centre
            int sx = y1 * aSin - x0 * aCos + (x0 << 8);
            int sy = y1 * aCos + x0 * aSin + (y0 << 8);
            for (int x = 0; x < srcw; ++x) {
                // >> 8 on a negative value rounds toward negative infinity, and the clamps below
                // then pin the result to 0.
                int tx = sx >> 8;
                int ty = sy >> 8;
                if (tx < 0) {
                    tx = 0;
                }
                if (ty < 0) {
                    ty = 0;
                }
                if (tx > (srcw - 1)) {
                    tx = srcw - 1;
                }
                if (ty > srch - 1) {
                    ty = srch - 1;
                }
                int col = srcPixels[tx + ty * srcw];
                dstPixels[index++] = col;
                // One step right in the destination moves the source point by (cos, -sin) in fixed
                // point.
                sx += aCos;
                sy -= aSin;
            }
            y1++;
        }
        // true keeps the alpha channel, so transparent pixels stay transparent.
        Image img = Image.createRGBImage(dstPixels, srcw, srch, true);
        return img;
    }

    /**
     * Advances every visible ball one frame along its stage's path and fires that stage's one-shot
     * key swap or automatic turn when a ball crosses a trigger line. It then checks each ball
     * against the four zones. drawGame calls it only while the game is neither over nor paused,
     * right after spawning.
     */
    private void moveBalls() {
        scrollOffset += scrollSpeed;
        // scrollOffset wraps from +scrollRange back to -scrollRange. With a 240-pixel-wide
        // screen, scrollRange is 60.
        if (scrollOffset > scrollRange) {
            scrollOffset = -scrollRange;
        }

        // Stages 3, 4, 10 and 12 move 11 pixels per frame, stage 11 moves 13, and the other stages
        // up to 15 move 9. Stages from 16 on read speeds by their place in the six-stage cycle, so
        // stage 22 uses speeds[0].
        if (stage == 3 || stage == 4 || stage == 10 || stage == 12) {
            scrollSpeed = fastSpeed;
        } else if (stage == 11) {
            scrollSpeed = fastestSpeed;

        } else if (stage != 1 && stage != 2 && stage != 5 && stage != 6 && stage != 7 && stage != 9 && stage != 8 && stage != 13 && stage != 14 && stage != 15) {
            if (stage >= 16 && (stage - 16) % cycleLength == 0) {
                scrollSpeed = speeds[0];
            } else if (stage >= 17 && (stage - 17) % cycleLength == 0) {
                scrollSpeed = speeds[1];
            } else if (stage >= 18 && (stage - 18) % cycleLength == 0) {
                scrollSpeed = speeds[2];
            } else if (stage >= 19 && (stage - 19) % cycleLength == 0) {
                scrollSpeed = speeds[3];
            } else if (stage >= 20 && (stage - 20) % cycleLength == 0) {
                scrollSpeed = speeds[4];
            } else if (stage >= 21 && (stage - 21) % cycleLength == 0) {
                scrollSpeed = speeds[5];
            }
        } else {
            scrollSpeed = slowSpeed;
        }

        for (int i = 0; i < ballSprites.length; i++) {
            if (ballSprites[i].isVisible()) {
                ballSprites[i].setVisible(true);
                ballShadowSprites[i].setVisible(true);
                // Stages 1, 3 and 18+6k fall straight down.
                if (stage == 1 || stage == 3 || (stage >= 18 && (stage - 18) % cycleLength == 0)) {
                    ballSprites[i].move(0, scrollSpeed);
                    ballShadowSprites[i].move(0, scrollSpeed);
                } else if (stage == 2 || stage == 4 || stage == 7 || stage == 9) {
                    // Stages 2, 4, 7 and 9 follow the route set at spawn: top entries fall, side
                    // entries cross at scrollSpeed - 4 (5 pixels at the slow speed), and bottom
                    // entries rise.
                    if (ballMoves[i].startsWith("top")) {
                        ballSprites[i].move(0, scrollSpeed);
                        ballShadowSprites[i].move(0, scrollSpeed);
                    } else if (ballMoves[i].startsWith("left")) {
                        ballSprites[i].move(scrollSpeed - 4, 0);
                        ballShadowSprites[i].move(scrollSpeed - 4, 0);
                    } else if (ballMoves[i].startsWith("right")) {
                        ballSprites[i].move(-scrollSpeed + 4, 0);
                        ballShadowSprites[i].move(-scrollSpeed + 4, 0);
                    } else {
                        ballSprites[i].move(0, -scrollSpeed);
                        ballShadowSprites[i].move(0, -scrollSpeed);
                    }
                } else if (stage == 8 || stage == 10 || (stage >= 16 && (stage - 16) % cycleLength == 0)) {
                    // The swap fires when a ball lands in the band from screenHeight2 / 4 -
                    // scrollSpeed up to screenHeight2 / 4. With a height of 320 and speed 9 that
                    // is y from 71 to 80. A ball stepping 9 pixels lands in it at least once, and
                    // topFlipDone stops a second landing or another ball from swapping again.
                    if (ballSprites[i].getY() <= screenHeight2 / 4 && ballSprites[i].getY() >= screenHeight2 / 4 - scrollSpeed && !topFlipDone) {
                        swapKeys();
                        pendingBall = i;
                        topFlipDone = true;
                    }
                    ballSprites[i].move(0, scrollSpeed);
                    ballShadowSprites[i].move(0, scrollSpeed);
                } else if (stage == 5 || (stage >= 19 && (stage - 19) % cycleLength == 0)) {
                    // Stages 5 and 19+6k rise straight up.
                    ballSprites[i].move(0, -scrollSpeed);
                    ballShadowSprites[i].move(0, -scrollSpeed);
                } else if (stage == 11) {
                    // Stage 11 swaps the lower pair once, when a rising ball enters the one-step
                    // band ending at screenHeight2 / 2 plus the ball's height.
                    if (ballSprites[i].getY() <= screenHeight2 / 2 + ballSprites[i].getHeight() && ballSprites[i].getY() >= (screenHeight2 / 2 + ballSprites[i].getHeight()) - scrollSpeed && !bottomFlipDone) {
                        swapKeys();
                        pendingBall = i;
                        bottomFlipDone = true;
                    }
                    ballSprites[i].move(0, -scrollSpeed);
                    ballShadowSprites[i].move(0, -scrollSpeed);
                } else if (stage == 14 || (stage >= 20 && (stage - 20) % cycleLength == 0)) {
                    // Stages 14 and 20+6k turn the cluster once when a falling ball reaches the
                    // same top band, and randomRoll(2) picks clockwise or anticlockwise. The 45
                    // degree half-step images are set, a repaint is requested and the thread
                    // sleeps 1 ms. rotateKeys then commits the full turn at once, so unlike a key
                    // press there is no waiting frame.
                    if (ballSprites[i].getY() <= screenHeight2 / 4 && ballSprites[i].getY() >= screenHeight2 / 4 - scrollSpeed && !rotationTriggered) {
                        rotationTriggered = true;

                        if (randomRoll(2) == 0) {
                            if (rotation < 3) {
                                rotation++;
                            } else {
                                rotation = 0;
                            }
                            try {
                                if (!super.gameOver) {
                                    blueImages[imageSet] = rotateImage(blueBaseImages[imageSet], rotationAngles[0][blueIndex] + rotationStep);
                                    greenImages[imageSet] = rotateImage(greenBaseImages[imageSet], rotationAngles[0][greenIndex] + rotationStep);
                                    yellowImages[imageSet] = rotateImage(yellowBaseImages[imageSet], rotationAngles[0][yellowIndex] + rotationStep);
                                    redImages[imageSet] = rotateImage(redBaseImages[imageSet], rotationAngles[0][redIndex] + rotationStep);
                                }
                                repaint();
                                Thread.sleep(1L);
                            } catch (Exception e) {
                                System.out.println("rotation exception with +45 degree");
                            }
                            // Direction 0 moves keyOrder one corner clockwise, matching the
                            // positive half-step above.
                            rotateKeys(0);
                        } else {
                            if (rotation > 0) {
                                rotation--;
                            } else {
                                rotation = 3;
                            }
                            try {
                                if (!super.gameOver) {
                                    blueImages[imageSet] = rotateImage(blueBaseImages[imageSet], rotationAngles[0][blueIndex] - rotationStep);
                                    greenImages[imageSet] = rotateImage(greenBaseImages[imageSet], rotationAngles[0][greenIndex] - rotationStep);
                                    yellowImages[imageSet] = rotateImage(yellowBaseImages[imageSet], rotationAngles[0][yellowIndex] - rotationStep);
                                    redImages[imageSet] = rotateImage(redBaseImages[imageSet], rotationAngles[0][redIndex] - rotationStep);
                                }
                                repaint();
                                Thread.sleep(1L);
                            } catch (Exception e) {
                                System.out.println("rotation exception with -45 degree");
                            }
                            // Direction 1 moves keyOrder one corner anticlockwise, matching the
                            // negative half-step.
                            rotateKeys(1);
                        }
                    }
                    ballSprites[i].move(0, scrollSpeed);
                    ballShadowSprites[i].move(0, scrollSpeed);
                } else if (stage == 15 || (stage >= 21 && (stage - 21) % cycleLength == 0)) {
                    // Stages 15 and 21+6k make the same kind of turn for rising balls, triggered
                    // in the band ending at screenHeight2 / 2 plus two ball heights.
                    if (ballSprites[i].getY() <= screenHeight2 / 2 + 2 * ballSprites[i].getHeight() && ballSprites[i].getY() >= (screenHeight2 / 2 + 2 * ballSprites[i].getHeight()) - scrollSpeed && !rotationTriggered) {
                        rotationTriggered = true;

                        if (randomRoll(2) == 0) {
                            if (rotation < 3) {
                                rotation++;
                            } else {
                                rotation = 0;
                            }
                            try {
                                if (!super.gameOver) {
                                    blueImages[imageSet] = rotateImage(blueBaseImages[imageSet], rotationAngles[0][blueIndex] + rotationStep);
                                    greenImages[imageSet] = rotateImage(greenBaseImages[imageSet], rotationAngles[0][greenIndex] + rotationStep);
                                    yellowImages[imageSet] = rotateImage(yellowBaseImages[imageSet], rotationAngles[0][yellowIndex] + rotationStep);
                                    redImages[imageSet] = rotateImage(redBaseImages[imageSet], rotationAngles[0][redIndex] + rotationStep);
                                }
                                repaint();
                                Thread.sleep(1L);
                            } catch (Exception e) {
                                System.out.println("rotation exception with +45 degree");
                            }
                            rotateKeys(0);
                        } else {
                            if (rotation > 0) {
                                rotation--;
                            } else {
                                rotation = 3;
                            }
                            try {
                                if (!super.gameOver) {
                                    blueImages[imageSet] = rotateImage(blueBaseImages[imageSet], rotationAngles[0][blueIndex] - rotationStep);
                                    greenImages[imageSet] = rotateImage(greenBaseImages[imageSet], rotationAngles[0][greenIndex] - rotationStep);
                                    yellowImages[imageSet] = rotateImage(yellowBaseImages[imageSet], rotationAngles[0][yellowIndex] - rotationStep);
                                    redImages[imageSet] = rotateImage(redBaseImages[imageSet], rotationAngles[0][redIndex] - rotationStep);
                                }
                                repaint();
                                Thread.sleep(1L);
                            } catch (Exception e) {
                                System.out.println("rotation exception with -45 degree");
                            }
                            rotateKeys(1);
                        }
                    }
                    ballSprites[i].move(0, -scrollSpeed);
                    ballShadowSprites[i].move(0, -scrollSpeed);
                } else if (stage == 6 || stage == 12) {
                    // Stages 6 and 12 share one moveDirection field for all balls, and only string
                    // literals are ever stored in it, so == compares the same interned constants.
                    // When a falling ball enters the band ending at screenHeight2 / 4 plus its
                    // height, a right state flips to left and snaps the ball to leftLimit - 2, and
                    // a left state flips and snaps it to rightLimit + 3. The shadow is re-placed
                    // one ball height above the ball.
                    if (moveDirection == "right") {
                        if (randomRoll(4) > 3) {
                            ballSprites[i].move(0, scrollSpeed);
                        } else {
                            moveDirection = "left";
                            ballSprites[i].move(0, scrollSpeed);
                            if (ballSprites[i].getY() <= screenHeight2 / 4 + ballSprites[i].getHeight() && ballSprites[i].getY() >= (screenHeight2 / 4 + ballSprites[i].getHeight()) - scrollSpeed) {
                                ballSprites[i].setPosition(leftLimit - 2, ballSprites[i].getY());
                            }
                            ballShadowSprites[i].setPosition(ballSprites[i].getX(), ballSprites[i].getY() - ballSprites[i].getHeight());
                        }
                        ballShadowSprites[i].setPosition(ballSprites[i].getX(), ballSprites[i].getY() - ballSprites[i].getHeight());
                    } else if (moveDirection == "left") {
                        if (randomRoll(4) > 3) {
                            ballSprites[i].move(0, scrollSpeed);
                        } else {
                            moveDirection = "right";
                            ballSprites[i].move(0, scrollSpeed);
                            if (ballSprites[i].getY() <= screenHeight2 / 4 + ballSprites[i].getHeight() && ballSprites[i].getY() >= (screenHeight2 / 4 + ballSprites[i].getHeight()) - scrollSpeed) {
                                ballSprites[i].setPosition(rightLimit + 3, ballSprites[i].getY());
                            }
                            ballShadowSprites[i].setPosition(ballSprites[i].getX(), ballSprites[i].getY() - ballSprites[i].getHeight());
                        }
                        ballShadowSprites[i].setPosition(ballSprites[i].getX(), ballSprites[i].getY() - ballSprites[i].getHeight());
                    }
                } else if (stage == 13 || (stage >= 17 && (stage - 17) % cycleLength == 0)) {
                    // Stages 13 and 17+6k mirror this for rising balls, using the band ending at
                    // screenHeight2 / 2 plus the ball's height, with the shadow a quarter of the
                    // ball's height below it.
                    if (moveDirection == "right") {
                        if (randomRoll(4) > 3) {
                            ballSprites[i].move(0, -scrollSpeed);
                        } else {
                            moveDirection = "left";
                            ballSprites[i].move(0, -scrollSpeed);
                            if (ballSprites[i].getY() <= (screenHeight2 / 2 + ballSprites[i].getHeight()) && ballSprites[i].getY() >= (screenHeight2 / 2 + ballSprites[i].getHeight()) - scrollSpeed) {
                                ballSprites[i].setPosition(leftLimit - 2, ballSprites[i].getY());
                            }
                            ballShadowSprites[i].setPosition(ballSprites[i].getX(), ballSprites[i].getY() + ballSprites[i].getHeight() / 4);
                        }
                        ballShadowSprites[i].setPosition(ballSprites[i].getX(), ballSprites[i].getY() + ballSprites[i].getHeight() / 4);
                    } else if (moveDirection == "left") {
                        if (randomRoll(4) > 3) {
                            ballSprites[i].move(0, -scrollSpeed);
                        } else {
                            moveDirection = "right";
                            ballSprites[i].move(0, -scrollSpeed);
                            if (ballSprites[i].getY() <= (screenHeight2 / 2 + ballSprites[i].getHeight()) && ballSprites[i].getY() >= (screenHeight2 / 2 + ballSprites[i].getHeight()) - scrollSpeed) {
                                ballSprites[i].setPosition(rightLimit + 3, ballSprites[i].getY());
                            }
                            ballShadowSprites[i].setPosition(ballSprites[i].getX(), ballSprites[i].getY() + ballSprites[i].getHeight() / 4);
                        }
                        ballShadowSprites[i].setPosition(ballSprites[i].getX(), ballSprites[i].getY() + ballSprites[i].getHeight() / 4);
                    }
                }
            }
        }

        // Each ball is tested against the zones in a fixed order, and only the first overlapping
        // zone counts. collidesWith with false compares bounding rectangles rather than pixels.
        // The ball must still be visible and active, so a ball that has already scored or lost is
        // never judged again.
        for (int i = 0; i < ballSprites.length; i++) {//4
            if (blueZone.collidesWith(ballSprites[i], false) && ballSprites[i].isVisible() && ballActive[i]) {
                ballActive[i] = false;

                // A matching colour scores: the sounds restart, the hit is recorded for drawGame's
                // flash, the slot is hidden and recoloured for reuse, and the score rises by one.
                if (blueKey == ballColors[i]) {
                    stopGameOverSound();
                    stopCollisionSound();
                    playCollisionSound();
                    hitThisFrame = true;
                    hitCount++;
                    lastHitColor = blueKey;
                    applyHit(blueKey);
                    ballSprites[i].setVisible(false);
                    ballShadowSprites[i].setVisible(false);
                    assignBallColor(i);
                    score++;
                    checkBestScore();
                    levelCleared = false;
                    rotationTriggered = false;
                    // The top swap guard reopens only when the ball that fired it scores in one of
                    // the two upper zones.
                    if (topFlipDone && pendingBall == i) {
                        topFlipDone = false;
                    }
                } else if (!super.paused) {
                    super.gameOver = true;
                    stopCollisionSound();
                    stopGameOverSound();
                    playGameOverSound();
                    saveProgress();
                }
            } else if (greenZone.collidesWith(ballSprites[i], false) && ballSprites[i].isVisible() && ballActive[i]) {
                ballActive[i] = false;
                if (greenKey == ballColors[i]) {
                    stopGameOverSound();
                    stopCollisionSound();
                    playCollisionSound();
                    hitThisFrame = true;
                    hitCount++;
                    lastHitColor = greenKey;
                    applyHit(greenKey);
                    assignBallColor(i);
                    ballSprites[i].setVisible(false);
                    ballShadowSprites[i].setVisible(false);
                    score++;
                    checkBestScore();
                    levelCleared = false;
                    rotationTriggered = false;
                    if (topFlipDone && pendingBall == i) {
                        topFlipDone = false;
                    }
                } else if (!super.paused) {
                    super.gameOver = true;
                    stopCollisionSound();
                    stopGameOverSound();
                    playGameOverSound();
                    saveProgress();
                }
            } else if (redZone.collidesWith(ballSprites[i], false) && ballSprites[i].isVisible() && ballActive[i]) {
                ballActive[i] = false;
                if (redKey == ballColors[i]) {
                    stopGameOverSound();
                    stopCollisionSound();
                    playCollisionSound();
                    hitThisFrame = true;
                    hitCount++;
                    lastHitColor = redKey;
                    applyHit(redKey);
                    ballSprites[i].setVisible(false);
                    ballShadowSprites[i].setVisible(false);
                    assignBallColor(i);
                    score++;
                    checkBestScore();
                    levelCleared = false;
                    rotationTriggered = false;
                    // Red and yellow are the lower zones, so here a score reopens the stage 11
                    // bottom swap instead.
                    if (bottomFlipDone && pendingBall == i) {
                        bottomFlipDone = false;
                    }
                } else if (!super.paused) {
                    super.gameOver = true;
                    stopCollisionSound();
                    stopGameOverSound();
                    playGameOverSound();
                    saveProgress();
                }
            } else if (yellowZone.collidesWith(ballSprites[i], false) && ballSprites[i].isVisible() && ballActive[i]) {
                ballActive[i] = false;
                if (yellowKey == ballColors[i]) {
                    stopGameOverSound();
                    stopCollisionSound();
                    playCollisionSound();
                    hitThisFrame = true;
                    hitCount++;
                    lastHitColor = yellowKey;
                    applyHit(yellowKey);
                    assignBallColor(i);
                    ballSprites[i].setVisible(false);
                    ballShadowSprites[i].setVisible(false);
                    score++;
                    checkBestScore();
                    levelCleared = false;
                    rotationTriggered = false;
                    if (bottomFlipDone && pendingBall == i) {
                        bottomFlipDone = false;
                    }
                } else if (!super.paused) {
                    super.gameOver = true;
                    stopCollisionSound();
                    stopGameOverSound();
                    playGameOverSound();
                    saveProgress();
                }
            } else if (!roundTransition) {
                hitThisFrame = false;
            }
        }

    }

    /**
     * Zeroes every colour's nudge, then gives (dx, dy) only to the colour at slot.
     */
    private void setOffsets(int dx, int dy, int slot) {
        for (int k = 0; k < ballOffsetX.length; k++) {
            ballOffsetX[k] = 0;
            ballOffsetY[k] = 0;
        }
        ballOffsetX[slot] = dx;
        ballOffsetY[slot] = dy;
    }

    /**
     * Shows or removes the hit effect for one colour. With hitCount above 0 and no transition, it
     * sets the nudge, enlarges that colour's current image and returns with the nudge still set.
     * Otherwise, which covers the restore call from drawGame's flashTimer, it reloads the colour's
     * image, turns it to the angle of its keyOrder position and clears all nudges. Once the game
     * is over it does nothing.
     */
    private void applyHit(char hitColor) {
        if (!super.gameOver) {
            int slot = 0;
            // The slot follows the layout of ballOffsetX: blue 0, green 1, yellow 2, red 3. An
            // unknown letter keeps 0.
            switch (hitColor) {
                case 'B':
                    slot = 0;
                    break;

                case 'G':
                    slot = 1;
                    break;

                default:
                    break;

                case 'R':
                    slot = 3;
                    break;

                case 'Y':
                    slot = 2;
                    break;
            }
            // The zone keys hold each letter once, so exactly one branch matches. The nudge is (5,
            // 10), (-5, 10), (5, -10) or (-5, -10) depending on whether the blue, green, red or
            // yellow zone holds that colour.
            if (blueKey == hitColor) {
                setOffsets(5, 10, slot);
            } else if (greenKey == hitColor) {
                setOffsets(-5, 10, slot);
            } else if (redKey == hitColor) {
                setOffsets(5, -10, slot);
            } else if (yellowKey == hitColor) {
                setOffsets(-5, -10, slot);
            }

            if (hitCount > 0 && !roundTransition) {
                switch (hitColor) {
                    case 'B':
                        // The target size is fixed at ballWidth + 30 by ballHeight + 30, so
                        // scaling an image that is already enlarged does not grow it further; 60
                        // pixel art becomes 90 by 90.
                        blueImages[imageSet] = scaleImage(blueImages[imageSet], ballWidth + 30, ballHeight + 30);
                        return;

                    case 'G':
                        greenImages[imageSet] = scaleImage(greenImages[imageSet], ballWidth + 30, ballHeight + 30);
                        return;

                    default:
                        System.out.println("INVALID");
                        return;

                    case 'R':
                        redImages[imageSet] = scaleImage(redImages[imageSet], ballWidth + 30, ballHeight + 30);
                        return;

                    case 'Y':
                        yellowImages[imageSet] = scaleImage(yellowImages[imageSet], ballWidth + 30, ballHeight + 30);
                        return;
                }
            } else {
                // next is the 1-based set number the resource names use.
                int next = imageSet + 1;
                // Each case reloads that colour's art for the active set and turns it to its
                // keyOrder angle. A failed load leaves the image as it was.
                switch (hitColor) {
                    case 'B':
                        try {
                            blueImages[imageSet] = Image.createImage("/set" + next + "bblue.png");
                            blueImages[imageSet] = rotateImage(blueBaseImages[imageSet], rotationAngles[0][blueIndex]);
                        } catch (Exception exception) {
                        }
                        break;

                    case 'G':
                        try {
                            greenImages[imageSet] = Image.createImage("/set" + next + "bgreen.png");
                            greenImages[imageSet] = rotateImage(greenImages[imageSet], rotationAngles[0][greenIndex]);
                        } catch (Exception exception1) {
                        }
                        break;

                    default:
                        System.out.println("INVALID");
                        break;

                    case 'R':
                        try {
                            redImages[imageSet] = Image.createImage("/set" + next + "bred.png");
                            redImages[imageSet] = rotateImage(redImages[imageSet], rotationAngles[0][redIndex]);
                        } catch (Exception exception2) {
                        }
                        break;

                    case 'Y':
                        try {
                            yellowImages[imageSet] = Image.createImage("/set" + next + "byellow.png");
                            yellowImages[imageSet] = rotateImage(yellowImages[imageSet], rotationAngles[0][yellowIndex]);
                        } catch (Exception exception3) {
                        }
                        break;
                }
            }
            // Reached only on the restore path, because the enlarge path returns early; it drops
            // the nudge set above.
            for (int k = 0; k < ballOffsetX.length; k++) {
                ballOffsetX[k] = 0;
                ballOffsetY[k] = 0;
            }
        }
    }

    /**
     * Nearest-neighbour resize to width by height. For each destination row it reads the single
     * source row at y * srcHeight / height, then picks the column at x * srcWidth / width; scaling
     * 60 to 90 maps destination column 89 to source column 59. Alpha is kept.
     */
    private static Image scaleImage(Image srcImg, int width, int height) {
        int[] srcPixels = new int[srcImg.getWidth()];
        int[] dstPixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            srcImg.getRGB(srcPixels, 0, srcImg.getWidth(), 0, y * srcImg.getHeight() / height, srcImg.getWidth(), 1);
            for (int x = 0; x < width; x++) {
                dstPixels[(y * width) + x] = srcPixels[(x * srcImg.getWidth()) / width];
            }
        }
        // Create and return image.
        return Image.createRGBImage(dstPixels, width, height, true);
    }

    /**
     * Returns 0 to v - 1: the remainder of nextInt by v lies in -(v - 1) to v - 1, and abs folds
     * it. The value is also kept in lastRandom for code that tests it again.
     */
    private int randomRoll(int v) {
        lastRandom = Math.abs(random.nextInt() % v);
        return lastRandom;
    }

    /**
     * Chooses a random art set from 0 to 3 and gives all four ball slots a fresh colour from it.
     * This changes which cluster images are drawn; startGame and the round transition both follow
     * it with rotateKeys(2), which renders the new set at the current angles.
     */
    private int pickImageSet() {
        imageSet = Math.abs(spawnRandom.nextInt() % 4);
        try {
            for (int i = 0; i < ballSprites.length; i++) {//4
                assignBallColor(i);
            }

        } catch (Exception exception) {
        }
        return imageSet;
    }

    /**
     * Gives slot i a random colour from the active set. It swaps both the ball and shadow art and
     * records the letter in ballColors. Calling setImage with the image's full size makes each
     * sprite a single frame.
     */
    private void assignBallColor(int i) {
        //randomizing the ball color
        // A roll of 0..3 picks blue, green, yellow or red. The shadow is parked off-screen at
        // (-100,-100) until the spawn code places it.
        switch (randomRoll(4)) {
            case 0:
                ballSprites[i].setImage(blueSpriteImages[imageSet], blueSpriteImages[imageSet].getWidth(), blueSpriteImages[imageSet].getHeight());
                ballShadowSprites[i].setImage(blueShadowImages[imageSet], blueShadowImages[imageSet].getWidth(), blueShadowImages[imageSet].getHeight());
                ballShadowSprites[i].setPosition(-100, -100);
                ballColors[i] = 'B';
                break;

            case 1:
                ballSprites[i].setImage(greenSpriteImages[imageSet], greenSpriteImages[imageSet].getWidth(), greenSpriteImages[imageSet].getHeight());
                ballShadowSprites[i].setImage(greenShadowImages[imageSet], greenShadowImages[imageSet].getWidth(), greenShadowImages[imageSet].getHeight());
                ballShadowSprites[i].setPosition(-100, -100);
                ballColors[i] = 'G';
                break;

            case 2:
                ballSprites[i].setImage(yellowSpriteImages[imageSet], yellowSpriteImages[imageSet].getWidth(), yellowSpriteImages[imageSet].getHeight());
                ballShadowSprites[i].setImage(yellowShadowImages[imageSet], yellowShadowImages[imageSet].getWidth(), yellowShadowImages[imageSet].getHeight());
                ballShadowSprites[i].setPosition(-100, -100);
                ballColors[i] = 'Y';
                break;

            case 3:
                ballSprites[i].setImage(redSpriteImages[imageSet], redSpriteImages[imageSet].getWidth(), redSpriteImages[imageSet].getHeight());
                ballShadowSprites[i].setImage(redShadowImages[imageSet], redShadowImages[imageSet].getWidth(), redShadowImages[imageSet].getHeight());
                ballShadowSprites[i].setPosition(-100, -100);
                ballColors[i] = 'R';
                break;

            default:
                System.out.println("INVALID");
                break;
        }
    }

    /**
     * Moves to the next stage. drawGame calls it once per target, after three frames at
     * levelTarget. The speed raise is tested against the stage being left, so finishing stage 21
     * adds 1 to every entry of speeds, and stage 22 then scrolls at 16 instead of 15.
     */
    private void advanceStage() {

        for (int i = 0; i < speeds.length; i++) {

            if (stage >= 21 && (stage - 21) % cycleLength == 0) {
                speeds[i] = speeds[i] + 1;
            }
        }
        // spawnCount restarts, so the new stage gets a full spawnLimit of its own.
        spawnCount = 0;
        // A stage advances only when score has reached exactly levelTarget. The target then moves
        // up by levelStep, so with a levelStep of 10 the targets are 10, 20, 30.
        if (score == levelTarget) {
            stage++;
            levelTarget += levelStep;
        }
    }

    /**
     * Sets how far the transition slides for the stage just entered. On a 320 pixel screen, stages
     * 2, 4, 7 and 9 stop at 160, stages 3, 5, 8 and 10 at 160 minus half the cluster height, and
     * the rest at 320 minus the full height. Stage 1 never reaches here, because a transition
     * starts only after advanceStage has moved past it.
     */
    private void computeRoundEnd() {

        if (stage == 2 || stage == 4 || stage == 7 || stage == 9) {
            roundEndOffset = (screenHeight2 - screenHeight2 / 2);

        } else if (stage == 8 || stage == 3 || stage == 5 || stage == 10) {
            roundEndOffset = (screenHeight2 - screenHeight2 / 2) - blueImages[imageSet].getHeight() / 2;
        } else if (stage == 11 || stage == 6 || stage == 12 || stage == 14 || stage == 13 || stage == 15 || (stage >= 16 && (stage - 16) % cycleLength == 0) || (stage >= 17 && (stage - 17) % cycleLength == 0) || (stage >= 18 && (stage - 18) % cycleLength == 0) || (stage >= 19 && (stage - 19) % cycleLength == 0) || (stage >= 20 && (stage - 20) % cycleLength == 0) || (stage >= 21 && (stage - 21) % cycleLength == 0)) {
            roundEndOffset = screenHeight2 - blueImages[imageSet].getHeight();
        }

    }

    /**
     * Runs one frame. Game logic comes first (spawn, move, collide), followed by the hit flash,
     * the cluster, the hints, pending rotate requests, the stage advance and transition step, the
     * zone layout, the balls and the score display. All of it is drawn into a frame buffer that is
     * allocated anew on every call and then copied to g, and the game-over, pause and suspended
     * overlays go on top.
     */
    public final void drawGame(Graphics g) {
        super.frameBuffer = Image.createImage(getWidth(), getHeight());
        Graphics buf = super.frameBuffer.getGraphics();
        buf.setColor(0, 0, 0);
        buf.fillRect(0, 0, getWidth(), getHeight());
        buf.setColor(0xffffff);
        buf.fillRect(0, 0, getWidth(), screenHeight2);
        if (!super.gameOver && !super.paused) {
            GameScreen mss = this;
            // spawnTicks counts only while the game is running, so pausing holds the spawn timer.
            mss.spawnTicks++;
            // Gap between spawns in frames: 11 for stages 1, 5, 6 and 10 and the 16 and 17 cycle
            // slots, 10 for stage 3 and 16 for stage 15. The 18 and 19 slots get 7 and 8, and
            // every other stage gets 14, the 20 and 21 slots included.
            if (mss.stage == 1 || mss.stage == 5 || mss.stage == 6 || mss.stage == 10 || (mss.stage >= 17 && (mss.stage - 17) % mss.cycleLength == 0)) {
                mss.spawnInterval = 14 - 3;
            } else if (mss.stage == 3) {
                mss.spawnInterval = 14 - 4;
            } else if (mss.stage == 15) {
                mss.spawnInterval = 14 + 2;
            } else if (mss.stage >= 16 && (mss.stage - 16) % mss.cycleLength == 0) {
                mss.spawnInterval = 14 - 3;
            } else if ((mss.stage >= 20 && (mss.stage - 20) % mss.cycleLength == 0) || (mss.stage >= 21 && (mss.stage - 21) % mss.cycleLength == 0)) {
                mss.spawnInterval = 14 - 0;
            } else if (mss.stage >= 18 && (mss.stage - 18) % mss.cycleLength == 0) {
                mss.spawnInterval = 14 - 7;
            } else if (mss.stage >= 19 && (mss.stage - 19) % mss.cycleLength == 0) {
                mss.spawnInterval = 14 - 6;
            } else {
                mss.spawnInterval = 14 - 0;
            }
            // The reduction grows with each cycle: at stage 27 it is (27-21)/6 = 1, and at stage
            // 33 it is 2.
            if (mss.stage > 21 && (mss.stage - 21) % mss.cycleLength == 0) {
                mss.spawnInterval -= (mss.stage - 21) / mss.cycleLength;
            }

            // A spawn is due once spawnTicks exceeds the interval. With an interval of 11, the
            // next ball comes on the 12th frame after the last spawn reset the count to 0. Nothing
            // spawns during a transition.
            if (mss.spawnTicks > mss.spawnInterval && !mss.roundTransition) {
                // anyBallVisible is reset once, so after the loop it tells whether any slot's
                // ball is on screen.
                mss.anyBallVisible = false;
                for (int i = 0; i < mss.ballSprites.length; i++) {//4
                    if (mss.ballSprites[i] != null && mss.ballSprites[i].isVisible()) {
                        // A ball counts as on screen if its y, or failing that its x, lies
                        // strictly inside the screen.
                        if (mss.ballSprites[i].getY() < mss.screenHeight2 && mss.ballSprites[i].getY() > 0) {
                            mss.anyBallVisible = true;
                        } else if (mss.ballSprites[i].getX() < getWidth() && mss.ballSprites[i].getX() > 0) {
                            mss.anyBallVisible = true;
                        }
                    }
                }

                // At most one ball spawns per frame: the first free slot is used, and every stage
                // branch below ends in break. A slot is skipped while its sprite is visible or it
                // is still active, and all slots are skipped once spawnCount has reached
                // spawnLimit.
                for (int ii = 0; ii < mss.ballSprites.length; ii++) {
                    if (mss.ballSprites[ii] == null || mss.ballSprites[ii].isVisible() || mss.spawnCount == mss.spawnLimit || mss.ballActive[ii]) {
                        continue;
                    }
                    // Falling stages pick the left column on a roll of 0 or 1 and the right column
                    // on 2 or 3. Balls start scrollRange above the top edge (y = -60 on a 240
                    // pixel wide screen), at x = centerX - width - 1 or centerX + 3, with an
                    // unturned shadow one ball height above them.
                    if (mss.stage == 1 || mss.stage == 3 || mss.stage == 8 || mss.stage == 10 || mss.stage == 14 || (mss.stage >= 16 && (mss.stage - 16) % mss.cycleLength == 0) || (mss.stage >= 18 && (mss.stage - 18) % mss.cycleLength == 0) || (mss.stage >= 20 && (mss.stage - 20) % mss.cycleLength == 0)) {
                        int roll2 = 0;
                        try {
                            roll2 = mss.randomRoll(4);
                        } catch (Exception ex) {
                        }
                        if (roll2 < 2) {
                            if (!mss.anyBallVisible) {
                                mss.spawnCount++;
                            }
                            mss.ballSprites[ii].setVisible(true);
                            mss.ballShadowSprites[ii].setVisible(true);
                            mss.ballActive[ii] = true;
                            mss.ballSprites[ii].setPosition(mss.centerX - mss.ballSprites[ii].getWidth() - 1, 0 - mss.scrollRange);
                            mss.ballShadowSprites[ii].setTransform(Sprite.TRANS_NONE);
                            mss.ballShadowSprites[ii].setPosition(mss.ballSprites[ii].getX(), mss.ballSprites[ii].getY() - mss.ballSprites[ii].getHeight());
                            mss.spawnTicks = 0;
                            break;
                        } else if (roll2 >= 2) {
                            if (!mss.anyBallVisible) {
                                mss.spawnCount++;
                            }
                            mss.ballSprites[ii].setVisible(true);
                            mss.ballShadowSprites[ii].setVisible(true);
                            mss.ballActive[ii] = true;
                            mss.ballActive[ii] = true;
                            mss.ballSprites[ii].setPosition(mss.centerX + 3, 0 - mss.scrollRange);
                            mss.ballShadowSprites[ii].setTransform(Sprite.TRANS_NONE);
                            mss.ballShadowSprites[ii].setPosition(mss.ballSprites[ii].getX(), mss.ballSprites[ii].getY() - mss.ballSprites[ii].getHeight());
                            mss.spawnTicks = 0;
                        }
                        break;
                    }
                    // Mixed-entry stages. Stages 2 and 4 roll 0 to 3 (from above or below, either
                    // column), stage 7 adds rolls 4 and 5 from the left edge, and stage 9 also
                    // adds 6 and 7 from the right edge. Side entries line up with the zone rows,
                    // at roundSprite's y (or one pixel above it) and one ball height plus 4 below
                    // that, and their shadows are turned to trail behind them.
                    if (mss.stage == 2 || mss.stage == 4 || mss.stage == 7 || mss.stage == 9) {
                        int roll;
                        if (mss.stage == 7) {
                            roll = mss.randomRoll(6);
                        } else if (mss.stage == 9) {
                            roll = mss.randomRoll(8);
                        } else {
                            roll = mss.randomRoll(4);
                        }
                        switch (roll) {
                            case 0:
                                if (!mss.anyBallVisible) {
                                    mss.spawnCount++;
                                }
                                mss.ballSprites[ii].setVisible(true);
                                mss.ballShadowSprites[ii].setVisible(true);
                                mss.ballActive[ii] = true;
                                mss.ballSprites[ii].setPosition(mss.centerX - mss.ballSprites[ii].getWidth() - 1, 0 - mss.scrollRange);
                                mss.ballShadowSprites[ii].setTransform(Sprite.TRANS_NONE);
                                mss.ballShadowSprites[ii].setPosition(mss.ballSprites[ii].getX(), mss.ballSprites[ii].getY() - mss.ballSprites[ii].getHeight());
                                mss.ballMoves[ii] = "topleft";
                                mss.spawnTicks = 0;
                                break;

                            case 1:
                                if (!mss.anyBallVisible) {
                                    mss.spawnCount++;
                                }
                                mss.ballSprites[ii].setVisible(true);
                                mss.ballShadowSprites[ii].setVisible(true);
                                mss.ballSprites[ii].setPosition(mss.centerX + 3, 0 - mss.scrollRange);
                                mss.ballShadowSprites[ii].setTransform(Sprite.TRANS_NONE);
                                mss.ballShadowSprites[ii].setPosition(mss.ballSprites[ii].getX(), mss.ballSprites[ii].getY() - mss.ballSprites[ii].getHeight());
                                mss.ballActive[ii] = true;
                                mss.ballMoves[ii] = "topright";
                                mss.spawnTicks = 0;
                                break;

                            case 2:
                                if (!mss.anyBallVisible) {
                                    mss.spawnCount++;
                                }
                                mss.ballSprites[ii].setVisible(true);
                                mss.ballShadowSprites[ii].setVisible(true);
                                mss.ballActive[ii] = true;
                                // Bottom entries start scrollRange below screenHeight2, with the
                                // shadow turned 180 degrees and placed a quarter of the ball's
                                // height below it.
                                mss.ballSprites[ii].setPosition(mss.centerX - mss.ballSprites[ii].getWidth() - 1, mss.screenHeight2 + mss.scrollRange);
                                mss.ballShadowSprites[ii].setTransform(Sprite.TRANS_ROT180);
                                mss.ballShadowSprites[ii].setPosition(mss.ballSprites[ii].getX(), mss.ballSprites[ii].getY() + mss.ballSprites[ii].getHeight() / 4);
                                mss.ballMoves[ii] = "bottomleft";
                                mss.spawnTicks = 0;
                                break;

                            case 3:
                                if (!mss.anyBallVisible) {
                                    mss.spawnCount++;
                                }
                                mss.ballSprites[ii].setVisible(true);
                                mss.ballShadowSprites[ii].setVisible(true);
                                mss.ballActive[ii] = true;
                                mss.ballSprites[ii].setPosition(mss.centerX + 3, mss.screenHeight2 + mss.scrollRange);
                                mss.ballShadowSprites[ii].setTransform(Sprite.TRANS_ROT180);
                                mss.ballShadowSprites[ii].setPosition(mss.ballSprites[ii].getX(), mss.ballSprites[ii].getY() + mss.ballSprites[ii].getHeight() / 4);
                                mss.ballMoves[ii] = "bottomright";
                                mss.spawnTicks = 0;
                                break;

                            case 4:
                                if (!mss.anyBallVisible) {
                                    mss.spawnCount++;
                                }
                                mss.ballSprites[ii].setVisible(true);
                                mss.ballShadowSprites[ii].setVisible(true);
                                mss.ballActive[ii] = true;
                                if (mss.stage == 7) {
                                    mss.ballSprites[ii].setPosition(0 - mss.blueImages[mss.imageSet].getWidth() / 2, mss.roundSprite.getY());
                                    mss.ballShadowSprites[ii].setTransform(Sprite.TRANS_ROT270);
                                    mss.ballShadowSprites[ii].setPosition(mss.ballSprites[ii].getX() - mss.ballSprites[ii].getWidth(), mss.ballSprites[ii].getY());
                                } else {

                                    mss.ballSprites[ii].setPosition(0 - mss.blueImages[mss.imageSet].getWidth() / 2, mss.roundSprite.getY() - 1);
                                    mss.ballShadowSprites[ii].setTransform(Sprite.TRANS_ROT270);
                                    mss.ballShadowSprites[ii].setPosition(mss.ballSprites[ii].getX() - mss.ballSprites[ii].getWidth(), mss.ballSprites[ii].getY());
                                }
                                mss.ballMoves[ii] = "left";
                                mss.spawnTicks = 0;
                                break;

                            case 5:
                                if (!mss.anyBallVisible) {
                                    mss.spawnCount++;
                                }
                                mss.ballSprites[ii].setVisible(true);
                                mss.ballShadowSprites[ii].setVisible(true);
                                mss.ballActive[ii] = true;
                                if (mss.stage == 7) {
                                    mss.ballSprites[ii].setPosition(0 - mss.blueImages[mss.imageSet].getWidth() / 2, mss.roundSprite.getY() + mss.ballSprites[ii].getHeight() + 4);
                                    mss.ballShadowSprites[ii].setTransform(Sprite.TRANS_ROT270);
                                    mss.ballShadowSprites[ii].setPosition(mss.ballSprites[ii].getX() - mss.ballSprites[ii].getWidth(), mss.ballSprites[ii].getY());
                                } else {
                                    mss.ballSprites[ii].setPosition(-mss.blueImages[mss.imageSet].getWidth() / 2, mss.roundSprite.getY() + mss.ballSprites[ii].getHeight() + 4);
                                    mss.ballShadowSprites[ii].setTransform(Sprite.TRANS_ROT270);
                                    mss.ballShadowSprites[ii].setPosition(mss.ballSprites[ii].getX() - mss.ballSprites[ii].getWidth(), mss.ballSprites[ii].getY());
                                }
                                mss.ballMoves[ii] = "left";
                                mss.spawnTicks = 0;
                                break;

                            case 6:
                                if (!mss.anyBallVisible) {
                                    mss.spawnCount++;
                                }
                                mss.ballSprites[ii].setVisible(true);
                                mss.ballShadowSprites[ii].setVisible(true);
                                mss.ballActive[ii] = true;
                                mss.ballSprites[ii].setPosition(getWidth() + mss.ballSprites[ii].getWidth(), mss.roundSprite.getY() - 1);
                                mss.ballShadowSprites[ii].setTransform(Sprite.TRANS_ROT90);
                                mss.ballShadowSprites[ii].setPosition(mss.ballSprites[ii].getX() + mss.ballSprites[ii].getWidth() / 4, mss.ballSprites[ii].getY());
                                mss.ballMoves[ii] = "right";
                                mss.spawnTicks = 0;
                                break;

                            case 7:
                                if (!mss.anyBallVisible) {
                                    mss.spawnCount++;
                                }
                                mss.ballSprites[ii].setVisible(true);
                                mss.ballShadowSprites[ii].setVisible(true);
                                mss.ballActive[ii] = true;
                                mss.ballSprites[ii].setPosition(getWidth(), mss.roundSprite.getY() + mss.ballSprites[ii].getHeight() + 4);
                                mss.ballShadowSprites[ii].setTransform(Sprite.TRANS_ROT90);
                                mss.ballShadowSprites[ii].setPosition(mss.ballSprites[ii].getX() + mss.ballSprites[ii].getWidth() / 4, mss.ballSprites[ii].getY());
                                mss.ballMoves[ii] = "right";
                                mss.spawnTicks = 0;
                                break;

                            default:
                                System.err.println("INVALID");
                                break;
                        }
                        break;
                    }
                    // Rising stages use the same two columns from below. lastRandom holds the roll
                    // just tested, so this else branch takes the values 2 and 3.
                    if (mss.stage == 5 || mss.stage == 11 || mss.stage == 15 || (mss.stage >= 19 && (mss.stage - 19) % mss.cycleLength == 0) || (mss.stage >= 21 && (mss.stage - 21) % mss.cycleLength == 0)) {
                        if (mss.randomRoll(4) < 2) {
                            if (!mss.anyBallVisible) {
                                mss.spawnCount++;
                            }
                            mss.ballSprites[ii].setVisible(true);
                            mss.ballShadowSprites[ii].setVisible(true);
                            mss.ballActive[ii] = true;
                            mss.ballSprites[ii].setPosition(mss.centerX - mss.ballSprites[ii].getWidth() - 1, mss.screenHeight2 + mss.scrollRange);
                            mss.ballShadowSprites[ii].setTransform(Sprite.TRANS_ROT180);
                            mss.ballShadowSprites[ii].setPosition(mss.ballSprites[ii].getX(), mss.ballSprites[ii].getY() + mss.ballSprites[ii].getHeight() / 4);
                            mss.spawnTicks = 0;
                        } else if (mss.lastRandom >= 2) {
                            if (!mss.anyBallVisible) {
                                mss.spawnCount++;
                            }
                            mss.ballSprites[ii].setVisible(true);
                            mss.ballShadowSprites[ii].setVisible(true);
                            mss.ballActive[ii] = true;
                            mss.ballSprites[ii].setPosition(mss.centerX + 3, mss.screenHeight2 + mss.scrollRange);
                            mss.ballShadowSprites[ii].setTransform(Sprite.TRANS_ROT180);
                            mss.ballShadowSprites[ii].setPosition(mss.ballSprites[ii].getX(), mss.ballSprites[ii].getY() + mss.ballSprites[ii].getHeight() / 4);
                            mss.spawnTicks = 0;
                        }
                        break;
                    }
                    // Stages 6 and 12 also set the shared moveDirection from the chosen column,
                    // which moveBalls then flips.
                    if (mss.stage == 6 || mss.stage == 1 || mss.stage == 12) {
                        if (mss.randomRoll(4) < 2) {
                            mss.moveDirection = "left";
                            if (!mss.anyBallVisible) {
                                mss.spawnCount++;
                            }
                            mss.ballSprites[ii].setVisible(true);
                            mss.ballShadowSprites[ii].setVisible(true);
                            mss.ballActive[ii] = true;
                            mss.ballSprites[ii].setPosition(mss.centerX - mss.ballSprites[ii].getWidth() - 1, 0 - mss.scrollRange);
                            mss.ballShadowSprites[ii].setTransform(Sprite.TRANS_NONE);
                            mss.ballShadowSprites[ii].setPosition(mss.ballSprites[ii].getX(), mss.ballSprites[ii].getY() - mss.ballSprites[ii].getHeight());
                            mss.spawnTicks = 0;
                            break;
                        } else if (mss.lastRandom >= 2) {
                            mss.moveDirection = "right";
                            if (!mss.anyBallVisible) {
                                mss.spawnCount++;
                            }
                            mss.ballSprites[ii].setVisible(true);
                            mss.ballShadowSprites[ii].setVisible(true);
                            mss.ballActive[ii] = true;
                            mss.ballSprites[ii].setPosition(mss.centerX + 3, 0 - mss.scrollRange);
                            mss.ballShadowSprites[ii].setTransform(Sprite.TRANS_NONE);
                            mss.ballShadowSprites[ii].setPosition(mss.ballSprites[ii].getX(), mss.ballSprites[ii].getY() - mss.ballSprites[ii].getHeight());
                            mss.spawnTicks = 0;
                        }
                        break;
                    }
                    // Stages 13 and 17+6k do the same from below the screen.
                    if (mss.stage == 13 || (mss.stage >= 17 && (mss.stage - 17) % mss.cycleLength == 0)) {
                        if (mss.randomRoll(4) < 2) {
                            mss.moveDirection = "left";
                            if (!mss.anyBallVisible) {
                                mss.spawnCount++;
                            }
                            mss.ballSprites[ii].setVisible(true);
                            mss.ballShadowSprites[ii].setVisible(true);
                            mss.ballActive[ii] = true;
                            mss.ballSprites[ii].setPosition(mss.centerX - mss.ballSprites[ii].getWidth() - 1, mss.screenHeight2 + mss.scrollRange);
                            mss.ballShadowSprites[ii].setTransform(Sprite.TRANS_ROT180);
                            mss.ballShadowSprites[ii].setPosition(mss.ballSprites[ii].getX(), mss.ballSprites[ii].getY() + mss.ballSprites[ii].getHeight() / 4);
                            mss.spawnTicks = 0;
                        } else if (mss.lastRandom >= 2) {
                            mss.moveDirection = "right";
                            if (!mss.anyBallVisible) {
                                mss.spawnCount++;
                            }
                            mss.ballSprites[ii].setVisible(true);
                            mss.ballShadowSprites[ii].setVisible(true);
                            mss.ballActive[ii] = true;
                            mss.ballSprites[ii].setPosition(mss.centerX + 3, mss.screenHeight2 + mss.scrollRange);
                            mss.ballShadowSprites[ii].setTransform(Sprite.TRANS_ROT180);
                            mss.ballShadowSprites[ii].setPosition(mss.ballSprites[ii].getX(), mss.ballSprites[ii].getY() + mss.ballSprites[ii].getHeight() / 4);
                            mss.spawnTicks = 0;
                        }
                        break;
                    }
                }
            }

            // Moving and judging come after spawning, so a ball placed this frame also moves this
            // frame.
            mss.moveBalls();
        }
        // A pending half-step: the first call after a request only counts the frame, and the next
        // one commits it.
        if (rotating) {
            advanceRotation();
        }

        backgroundSprite.paint(buf);
        roundSprite.paint(buf);
        GameScreen mss1 = this;
        // Hit flash. A hit in moveBalls enlarged the image and left hitCount above 0; below, that
        // becomes flashTimer = 30, and the enlarged image is drawn this frame. On the next frame
        // this test calls applyHit with hitCount 0, which restores the normal image, so unless
        // another hit lands, the enlarged image is on screen for one frame.
        if (mss1.flashTimer >= 30) {
            mss1.applyHit(mss1.lastHitColor);
            mss1.flashTimer = 0;
        }
        if (mss1.hitCount > 0) {
            mss1.hitCount = 0;
            mss1.flashTimer = 30;
        }
        // All four colour images are drawn at the same anchor, each turned to its own angle, with
        // the hit nudge added. Stage 1 sits at the bottom edge and doubles the y nudge, while the
        // other groups subtract verticalOffset.
        if (mss1.stage == 1) {
            buf.drawImage(mss1.blueImages[mss1.imageSet], (mss1.centerX - mss1.blueImages[mss1.imageSet].getWidth() / 2) + mss1.ballOffsetX[0], (mss1.screenHeight2 - mss1.blueImages[mss1.imageSet].getHeight()) + 2 * mss1.ballOffsetY[0], Graphics.TOP | Graphics.LEFT);
            buf.drawImage(mss1.greenImages[mss1.imageSet], (mss1.centerX - mss1.greenImages[mss1.imageSet].getWidth() / 2) + mss1.ballOffsetX[1], (mss1.screenHeight2 - mss1.greenImages[mss1.imageSet].getHeight()) + 2 * mss1.ballOffsetY[1], Graphics.TOP | Graphics.LEFT);
            buf.drawImage(mss1.yellowImages[mss1.imageSet], (mss1.centerX - mss1.yellowImages[mss1.imageSet].getWidth() / 2) + mss1.ballOffsetX[2], (mss1.screenHeight2 - mss1.yellowImages[mss1.imageSet].getHeight()) + 2 * mss1.ballOffsetY[2], Graphics.TOP | Graphics.LEFT);
            buf.drawImage(mss1.redImages[mss1.imageSet], (mss1.centerX - mss1.redImages[mss1.imageSet].getWidth() / 2) + mss1.ballOffsetX[3], (mss1.screenHeight2 - mss1.redImages[mss1.imageSet].getHeight()) + 2 * mss1.ballOffsetY[3], Graphics.TOP | Graphics.LEFT);
        } else if (mss1.stage == 3 || mss1.stage == 8 || mss1.stage == 10) {
            buf.drawImage(mss1.blueImages[mss1.imageSet], (mss1.centerX - mss1.blueImages[mss1.imageSet].getWidth() / 2) + mss1.ballOffsetX[0], (mss1.screenHeight2 / 2 - mss1.blueImages[mss1.imageSet].getHeight() / 2) - mss1.verticalOffset + (mss1.ballOffsetY[0] / 2), Graphics.TOP | Graphics.LEFT);
            buf.drawImage(mss1.greenImages[mss1.imageSet], (mss1.centerX - mss1.greenImages[mss1.imageSet].getWidth() / 2) + mss1.ballOffsetX[1], (mss1.screenHeight2 / 2 - mss1.greenImages[mss1.imageSet].getHeight() / 2) - mss1.verticalOffset + (mss1.ballOffsetY[1] / 2), Graphics.TOP | Graphics.LEFT);
            buf.drawImage(mss1.yellowImages[mss1.imageSet], (mss1.centerX - mss1.yellowImages[mss1.imageSet].getWidth() / 2) + mss1.ballOffsetX[2], (mss1.screenHeight2 / 2 - mss1.yellowImages[mss1.imageSet].getHeight() / 2) - mss1.verticalOffset + (mss1.ballOffsetY[2] / 2), Graphics.TOP | Graphics.LEFT);
            buf.drawImage(mss1.redImages[mss1.imageSet], (mss1.centerX - mss1.redImages[mss1.imageSet].getWidth() / 2) + mss1.ballOffsetX[3], (mss1.screenHeight2 / 2 - mss1.redImages[mss1.imageSet].getHeight() / 2) - mss1.verticalOffset + (mss1.ballOffsetY[3] / 2), Graphics.TOP | Graphics.LEFT);
        } else if (mss1.stage == 2 || mss1.stage == 4 || mss1.stage == 7 || mss1.stage == 9) {
            // Once verticalOffset settles at roundEndOffset = screenHeight2 / 2, these stages draw
            // the cluster vertically centred: screenHeight2 - h / 2 - screenHeight2 / 2.
            buf.drawImage(mss1.blueImages[mss1.imageSet], (mss1.centerX - mss1.blueImages[mss1.imageSet].getWidth() / 2) + mss1.ballOffsetX[0], (mss1.screenHeight2 - mss1.blueImages[mss1.imageSet].getHeight() / 2) - mss1.verticalOffset + (mss1.ballOffsetY[0] / 2), Graphics.TOP | Graphics.LEFT);
            buf.drawImage(mss1.greenImages[mss1.imageSet], (mss1.centerX - mss1.greenImages[mss1.imageSet].getWidth() / 2) + mss1.ballOffsetX[1], (mss1.screenHeight2 - mss1.greenImages[mss1.imageSet].getHeight() / 2) - mss1.verticalOffset + (mss1.ballOffsetY[1] / 2), Graphics.TOP | Graphics.LEFT);
            buf.drawImage(mss1.yellowImages[mss1.imageSet], (mss1.centerX - mss1.yellowImages[mss1.imageSet].getWidth() / 2) + mss1.ballOffsetX[2], (mss1.screenHeight2 - mss1.yellowImages[mss1.imageSet].getHeight() / 2) - mss1.verticalOffset + (mss1.ballOffsetY[2] / 2), Graphics.TOP | Graphics.LEFT);
            buf.drawImage(mss1.redImages[mss1.imageSet], (mss1.centerX - mss1.redImages[mss1.imageSet].getWidth() / 2) + mss1.ballOffsetX[3], (mss1.screenHeight2 - mss1.redImages[mss1.imageSet].getHeight() / 2) - mss1.verticalOffset + (mss1.ballOffsetY[3] / 2), Graphics.TOP | Graphics.LEFT);
        } else if (mss1.stage == 5) {
            buf.drawImage(mss1.blueImages[mss1.imageSet], (mss1.centerX - mss1.blueImages[mss1.imageSet].getWidth() / 2) + mss1.ballOffsetX[0], (mss1.screenHeight2 / 2 - mss1.blueImages[mss1.imageSet].getHeight() / 2) - mss1.verticalOffset + (mss1.ballOffsetY[0] / 2), Graphics.TOP | Graphics.LEFT);
            buf.drawImage(mss1.greenImages[mss1.imageSet], (mss1.centerX - mss1.greenImages[mss1.imageSet].getWidth() / 2) + mss1.ballOffsetX[1], (mss1.screenHeight2 / 2 - mss1.greenImages[mss1.imageSet].getHeight() / 2) - mss1.verticalOffset + (mss1.ballOffsetY[1] / 2), Graphics.TOP | Graphics.LEFT);
            buf.drawImage(mss1.yellowImages[mss1.imageSet], (mss1.centerX - mss1.yellowImages[mss1.imageSet].getWidth() / 2) + mss1.ballOffsetX[2], (mss1.screenHeight2 / 2 - mss1.yellowImages[mss1.imageSet].getHeight() / 2) - mss1.verticalOffset + (mss1.ballOffsetY[2] / 2), Graphics.TOP | Graphics.LEFT);
            buf.drawImage(mss1.redImages[mss1.imageSet], (mss1.centerX - mss1.redImages[mss1.imageSet].getWidth() / 2) + mss1.ballOffsetX[3], (mss1.screenHeight2 / 2 - mss1.redImages[mss1.imageSet].getHeight() / 2) - mss1.verticalOffset + (mss1.ballOffsetY[3] / 2), Graphics.TOP | Graphics.LEFT);
        } else if (mss1.stage == 6 || mss1.stage == 12 || mss1.stage == 14 || (mss1.stage >= 16 && (mss1.stage - 16) % mss1.cycleLength == 0) || (mss1.stage >= 18 && (mss1.stage - 18) % mss1.cycleLength == 0) || (mss1.stage >= 20 && (mss1.stage - 20) % mss1.cycleLength == 0)) {
            // Top-group stages start at y = 0 and subtract both verticalOffset and the y nudge.
            buf.drawImage(mss1.blueImages[mss1.imageSet], (mss1.centerX - mss1.blueImages[mss1.imageSet].getWidth() / 2) + mss1.ballOffsetX[0], (0 - mss1.verticalOffset) - mss1.ballOffsetY[0], Graphics.TOP | Graphics.LEFT);
            buf.drawImage(mss1.greenImages[mss1.imageSet], (mss1.centerX - mss1.greenImages[mss1.imageSet].getWidth() / 2) + mss1.ballOffsetX[1], (0 - mss1.verticalOffset) - mss1.ballOffsetY[1], Graphics.TOP | Graphics.LEFT);
            buf.drawImage(mss1.yellowImages[mss1.imageSet], (mss1.centerX - mss1.yellowImages[mss1.imageSet].getWidth() / 2) + mss1.ballOffsetX[2], (0 - mss1.verticalOffset) - mss1.ballOffsetY[2], Graphics.TOP | Graphics.LEFT);
            buf.drawImage(mss1.redImages[mss1.imageSet], (mss1.centerX - mss1.redImages[mss1.imageSet].getWidth() / 2) + mss1.ballOffsetX[3], (0 - mss1.verticalOffset) - mss1.ballOffsetY[3], Graphics.TOP | Graphics.LEFT);
        } else if (mss1.stage == 11 || mss1.stage == 13 || mss1.stage == 15 || (mss1.stage >= 17 && (mss1.stage - 17) % mss1.cycleLength == 0) || (mss1.stage >= 19 && (mss1.stage - 19) % mss1.cycleLength == 0) || (mss1.stage >= 21 && (mss1.stage - 21) % mss1.cycleLength == 0)) {
            buf.drawImage(mss1.blueImages[mss1.imageSet], (mss1.centerX - mss1.blueImages[mss1.imageSet].getWidth() / 2) + mss1.ballOffsetX[0], ((mss1.screenHeight2 - mss1.blueImages[mss1.imageSet].getHeight()) - mss1.verticalOffset) - mss1.ballOffsetY[0], Graphics.TOP | Graphics.LEFT);
            buf.drawImage(mss1.greenImages[mss1.imageSet], (mss1.centerX - mss1.greenImages[mss1.imageSet].getWidth() / 2) + mss1.ballOffsetX[1], ((mss1.screenHeight2 - mss1.greenImages[mss1.imageSet].getHeight()) - mss1.verticalOffset) - mss1.ballOffsetY[1], Graphics.TOP | Graphics.LEFT);
            buf.drawImage(mss1.yellowImages[mss1.imageSet], (mss1.centerX - mss1.yellowImages[mss1.imageSet].getWidth() / 2) + mss1.ballOffsetX[2], ((mss1.screenHeight2 - mss1.yellowImages[mss1.imageSet].getHeight()) - mss1.verticalOffset) - mss1.ballOffsetY[2], Graphics.TOP | Graphics.LEFT);
            buf.drawImage(mss1.redImages[mss1.imageSet], (mss1.centerX - mss1.redImages[mss1.imageSet].getWidth() / 2) + mss1.ballOffsetX[3], ((mss1.screenHeight2 - mss1.redImages[mss1.imageSet].getHeight()) - mss1.verticalOffset) - mss1.ballOffsetY[3], Graphics.TOP | Graphics.LEFT);
        }
        // Each hint advances one animation frame every fourth paint and stops showing after two
        // presses in its direction.
        if (mss1.showLeftTap && mss1.leftRotations < 2) {
            System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            mss1.leftTapFrame++;
            if (mss1.leftTapFrame > 3) {
                mss1.leftTapFrame = 0;
                mss1.tapLeftSprite.nextFrame();

            }

            mss1.tapLeftSprite.paint(buf);
        }
        if (mss1.showRightTap && mss1.rightRotations < 2) {
            System.out.println("333333333333333333333333333333333333333333");
            mss1.rightTapFrame++;
            if (mss1.rightTapFrame > 3) {
                mss1.rightTapFrame = 0;
                mss1.tapRightSprite.nextFrame();

            }
            mss1.tapRightSprite.paint(buf);
        }
        buf.drawImage(super.cornerImage, getWidth(), getHeight(), Graphics.RIGHT | Graphics.BOTTOM);
        // Right request. If an earlier half-step is still pending, advanceRotation runs first to
        // count or commit it. Outside game over and transitions, the cluster is then re-rendered
        // 45 degrees past its current angles and rotating starts. With nothing pending, these
        // images appear on the next frame, whose advanceRotation call counts one wait, and the
        // frame after that commits rotateKeys(0), so the half-step shows for one frame.
        if (rotateRightRequested) {
            if (rotation < 3) {
                rotation++;
            } else {
                rotation = 0;
            }
            try {
                if (rotating) {
                    advanceRotation();
                }
                if (!super.gameOver && !roundTransition) {
                    rotating = true;
                    blueImages[imageSet] = rotateImage(blueBaseImages[imageSet], rotationAngles[0][blueIndex] + rotationStep);
                    greenImages[imageSet] = rotateImage(greenBaseImages[imageSet], rotationAngles[0][greenIndex] + rotationStep);
                    yellowImages[imageSet] = rotateImage(yellowBaseImages[imageSet], rotationAngles[0][yellowIndex] + rotationStep);
                    redImages[imageSet] = rotateImage(redBaseImages[imageSet], rotationAngles[0][redIndex] + rotationStep);
                }
                rotationDirection = 0;
            } catch (Exception e) {
                System.out.println("rotation exception with +45 degree");
            }
            if (rightRotations >= 2) {
                showRightTap = false;
            }
            rotateRightRequested = false;
        }
        // The left request mirrors this with -45 degrees and direction 1.
        if (rotateLeftRequested) {
            if (rotation > 0) {
                rotation--;
            } else {
                rotation = 3;
            }
            try {
                if (rotating) {
                    advanceRotation();
                }
                if (!super.gameOver && !roundTransition) {
                    rotating = true;
                    blueImages[imageSet] = rotateImage(blueBaseImages[imageSet], rotationAngles[0][blueIndex] - rotationStep);
                    greenImages[imageSet] = rotateImage(greenBaseImages[imageSet], rotationAngles[0][greenIndex] - rotationStep);
                    yellowImages[imageSet] = rotateImage(yellowBaseImages[imageSet], rotationAngles[0][yellowIndex] - rotationStep);
                    redImages[imageSet] = rotateImage(redBaseImages[imageSet], rotationAngles[0][redIndex] - rotationStep);
                }
                rotationDirection = 1;
            } catch (Exception e) {
                System.out.println("rotation exception with -45 degree");
            }
            if (leftRotations >= 2) {
                showLeftTap = false;
            }
            rotateLeftRequested = false;
        }

        // Stage end: the stage advances on the third consecutive frame at levelTarget. The slide
        // then starts from roundSprite's height for stages 2, 4, 7 and 9, from +30 for the
        // bottom-parked odd stages, and from -30 for all others.
        if (score == levelTarget && hitCount == 0) {
            if (!roundEnding) {
                idleTicks++;
            }
            if (!roundEnding && idleTicks > 2) {
                roundEnding = true;
                advanceStage();
                roundTransition = true;
                if (stage == 2 || stage == 4 || stage == 7 || stage == 9) {
                    verticalOffset = roundSprite.getHeight();
                } else if (stage == 4 || stage == 7 || stage == 9 || stage == 11 || stage == 13 || stage == 15 || (stage >= 17 && (stage - 17) % cycleLength == 0) || (stage >= 19 && (stage - 19) % cycleLength == 0) || (stage >= 21 && (stage - 21) % cycleLength == 0)) {
                    verticalOffset = roundOffset;
                } else {
                    verticalOffset = -roundOffset;
                }
                // The new stage gets a new art set and new ball colours; the transition step below
                // re-renders the cluster for it.
                pickImageSet();
            }
        }
        if (score != levelTarget) {
            idleTicks = 0;
            roundEnding = false;
        }

        // One slide step per frame. roundDirection was set by the previous frame's layoutZones, so
        // on the frame the stage advances it still belongs to the old stage, and rotateKeys(2)
        // re-renders the cluster without moving any colour. Entering stage 2 with a 40 pixel
        // roundSprite on a 320 pixel screen, the offset goes 70, 100, 130, 160, and the slide
        // stops at 160.
        if (roundTransition && !super.gameOver && !super.paused) {
            if (roundDirection == 'U')
            {
                rotateKeys(2);
                verticalOffset += roundOffset;
            } else {
                rotateKeys(2);
                verticalOffset -= roundOffset;
            }
            computeRoundEnd();
            // Stopping clamps the offset to exactly roundEndOffset with its sign, so an overshoot
            // such as 170 against 160 ends at 160.
            if (Math.abs(verticalOffset) >= roundEndOffset) {
                roundTransition = false;
                rotateKeys(2);
                if (verticalOffset < 0) {
                    verticalOffset = -roundEndOffset;
                } else {
                    verticalOffset = roundEndOffset;
                }
            }
        }
        // The zones are placed after the transition step, so the next frame's collisions use this
        // frame's offset.
        layoutZones();
        // Shadows are painted before their balls, so each ball stays on top of its shadow.
        for (int i = 0; i < ballSprites.length; i++) {//4
            ballShadowSprites[i].paint(buf);
            ballSprites[i].paint(buf);
        }
        buf.setColor(0xD279D2);
        buf.drawImage(scoreIcon, 0, 5, Graphics.TOP | Graphics.LEFT);
        buf.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        buf.drawString(" : " + score, scoreIcon.getWidth(), 5, Graphics.TOP | Graphics.LEFT);
        buf.setColor(0xfa590f);
        buf.setFont(font);
        // texts[19] shows during the slide. After a new best, texts[3] flashes for 20 frames, with
        // each colour channel drawn at random from 0 to 254 on every frame.
        if (roundTransition) {
            buf.drawString(texts[19], centerX, super.menuY + 5 * super.menuSpacing + 15, Graphics.HCENTER | Graphics.TOP);
        }
        if (super.newBest) {

            if (super.newBestTicks >= 0 && super.newBestTicks < 20 && !super.gameOver && !super.paused && !roundTransition) {
                super.newBestTicks++;
                buf.setFont(font);
                buf.setColor(Math.abs(random.nextInt() % 255), Math.abs(random.nextInt() % 255), Math.abs(random.nextInt() % 255));
                buf.drawString(texts[3], centerX, super.menuY + 5 * super.menuSpacing + 15, Graphics.HCENTER | Graphics.TOP);
            }
        }
        // The pause button is shown only while playing and not hidden, and it is put back in place
        // unless the game is paused.
        if (!super.gameOver && !super.hidden) {

            if (super.pauseButton != null && !super.paused) {
                super.pauseButton.setPosition(0, getHeight() - super.buttonImage.getHeight());
            }

            super.pauseButton.paint(buf);
        }
        // The frame reaches the screen only here; the overlays below draw straight onto g, on top
        // of it.
        g.drawRegion(super.frameBuffer, 0, 0, getWidth(), getHeight(), 0, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (super.gameOver) {
            drawGameOver(g);
            // gameOverFrames rises once per game-over frame. handleKey waits for it to exceed 5
            // before accepting a restart.
            super.gameOverFrames++;
        }

        if (super.paused && !super.gameOver) {
            drawPauseScreen(g);
        }

        if (super.hidden) {
            drawSuspendedScreen(g);
        }
    }

    /**
     * Commits a turn and re-renders the cluster. Direction 0 moves every colour one corner
     * clockwise (BGYR becomes RBGY), direction 1 moves it one corner anticlockwise (BGYR becomes
     * GYRB), and any other value, 2 in this class, shifts nothing. It then refreshes the colour
     * indices, re-renders all four images from the base art at their exact angles unless the game
     * is over, and copies keyOrder into the four zone keys.
     */
    private void rotateKeys(int direction) {
        if (direction == 1) {
            char temp = keyOrder[0];
            keyOrder[0] = keyOrder[1];
            keyOrder[1] = keyOrder[2];
            keyOrder[2] = keyOrder[3];
            keyOrder[3] = temp;

        } else if (direction == 0) {
            char temp = keyOrder[0];
            keyOrder[0] = keyOrder[3];
            keyOrder[3] = keyOrder[2];
            keyOrder[2] = keyOrder[1];
            keyOrder[1] = temp;

        }
        updateIndices();
        try {
            if (!super.gameOver) {

                blueImages[imageSet] = rotateImage(blueBaseImages[imageSet], rotationAngles[0][blueIndex]);
                greenImages[imageSet] = rotateImage(greenBaseImages[imageSet], rotationAngles[0][greenIndex]);
                yellowImages[imageSet] = rotateImage(yellowBaseImages[imageSet], rotationAngles[0][yellowIndex]);
                redImages[imageSet] = rotateImage(redBaseImages[imageSet], rotationAngles[0][redIndex]);
            }

        } catch (Exception e) {
            System.out.println("rotation exception");
        }
        // The zone keys are copied outside the try, so they follow keyOrder even when rendering
        // throws.
        blueKey = keyOrder[0];
        greenKey = keyOrder[1];
        yellowKey = keyOrder[2];
        redKey = keyOrder[3];
    }

    /**
     * Swaps the two top colours (keyOrder 0 and 1, the blue and green zones) in stages 8, 10 and
     * 16+6k, or the two bottom ones (2 and 3, the yellow and red zones) in stage 11. The first
     * rotateKeys(2) only re-renders the current order; the last one renders the swapped order and
     * copies the new zone keys.
     */
    private void swapKeys() {
        rotateKeys(2);
        if (stage == 8 || stage == 10 || (stage >= 16 && (stage - 16) % cycleLength == 0)) {
            char temp = keyOrder[0];
            keyOrder[0] = keyOrder[1];
            keyOrder[1] = temp;

        } else if (stage == 11) {
            char temp = keyOrder[2];
            keyOrder[2] = keyOrder[3];
            keyOrder[3] = temp;

        }
        updateIndices();
        rotateKeys(2);
    }

    /**
     * Records the position of each colour letter in keyOrder. A letter outside B, G, R and Y
     * updates no index.
     */
    private void updateIndices() {
        for (int k = 0; k < keyOrder.length; k++) {
            switch (keyOrder[k]) {
                case 'B':
                    blueIndex = k;
                    break;

                case 'G':
                    greenIndex = k;
                    break;

                default:
                    break;

                case 'R':
                    redIndex = k;
                    break;

                case 'Y':
                    yellowIndex = k;
                    break;
            }
        }

    }

    public final void startTimer() {

        // Only one repeating timer is created, firing every 100 ms. Later calls do nothing while
        // it exists, and stopTimer cancels it and clears it for the next call.
        if (super.timer == null) {
            super.timer = new Timer();
            super.timerTask = new TickTask(this);
            // redrawPending serves as the delay in milliseconds before the first tick.
            super.timer.schedule(super.timerTask, super.redrawPending, 100L);
        }
    }

    /**
     * A cancelled java.util.Timer cannot schedule tasks again, so the field is cleared and the
     * next startTimer builds a new timer.
     */
    public final void stopTimer() {
        if (super.timer != null) {
            super.timer.cancel();
            super.timer = null;
        }
    }

    /**
     * Turns one key press into game input. During play it handles the rotate keys; on the
     * game-over screen it handles restart and the return to the title screen.
     */
    public final void handleKey(int keyCode) {
        int gameAction = getGameAction(keyCode);
        // A rotate key pressed while a rotation is still pending commits that pending shift at
        // once through rotateKeys, which also brings the images and zone keys up to it, before a
        // new request can be accepted. Presses are ignored on a frame that scored a hit.
        if (!super.gameOver && !super.paused && rotating && (keyCode == GameCanvas.KEY_NUM6 || gameAction == GameCanvas.RIGHT || keyCode == GameCanvas.KEY_NUM4 || gameAction == GameCanvas.LEFT) && !hitThisFrame) {
            rotationWait = 0;
            rotating = false;
            rotateKeys(rotationDirection);
        }
        // While playing with no half-step pending, 6 or right requests a clockwise turn and 4 or
        // left an anticlockwise one. Each accepted press counts toward hiding its hint, and a
        // press is ignored while a request in that direction is already waiting or after a hit
        // this frame. Play input returns here, so the game-over keys below are never examined
        // during play.
        if (!super.gameOver && !super.paused && !rotating) {
            if ((keyCode == GameCanvas.KEY_NUM6 || gameAction == GameCanvas.RIGHT) && !rotateRightRequested && !hitThisFrame) {
                rightRotations++;
                rotateRightRequested = true;
            } else if ((keyCode == GameCanvas.KEY_NUM4 || gameAction == GameCanvas.LEFT) && !rotateLeftRequested && !hitThisFrame) {
                leftRotations++;
                rotateLeftRequested = true;
            }

            return;
        }
        // On the game-over screen, keys are ignored until gameOverFrames exceeds 5. drawGame
        // increments it on every game-over frame, so a held key does not skip the screen instantly.
        if (super.gameOver && super.gameOverFrames > 5) {

            // 5 or fire restarts the game. Both hints stay hidden, and startGame resets everything
            // else.
            if (keyCode == GameCanvas.KEY_NUM5 || gameAction == GameCanvas.FIRE) {
                stopGameOverSound();
                super.gameOver = false;
                super.suspended = false;
                showLeftTap = false;
                showRightTap = false;
                startGame();
            } else if (keyCode == GameCanvas.KEY_POUND) {


                // # leaves for the title screen, and the timer and game-over sound are stopped
                // when coming from the game state.
                if (super.screenState == GAME) {
                    stopTimer();
                    stopGameOverSound();
                }
                super.stateChanged = 0;
                super.screenState = TITLE_SCREEN;
            }
        }
    }

    /**
     * Loads the stored best score before play.
     */
    public final void loadResources() {
        loadBestScore();
    }

    /**
     * Reads every record of the BestScore store into items and parses the first element as the
     * best score. The list is emptied first so that an earlier read does not linger, and an empty
     * store leaves bestScore unchanged.
     */
    public final void loadBestScore() {
        if (super.items.size() > 0) {
            super.items.removeAllElements();
        }
        super.model.open("BestScore");
        super.items = super.model.readAll();
        super.model.close();
        if (super.items.size() > 0) {
            super.bestScore = Integer.parseInt(super.items.elementAt(0).toString());
        }
    }

    /**
     * Keeps the store at a single record. It reads the old value, deletes the whole store, then
     * writes the larger of the stored best, the current best and this run's score.
     */
    public final void saveProgress() {
        // This run's score first raises the in-memory best if it is higher.
        if (super.bestScore < score) {
            super.bestScore = score;

        }
        super.model.open("BestScore");
        super.items = super.model.readAll();
        super.model.close();
        int recordedScore = 0;
        if (super.items.size() > 0) {
            recordedScore = Integer.parseInt(super.items.elementAt(0).toString());
        }
        if (super.items.size() > 0) {
            String recordName = "BestScore";
            // listRecordStores returns null when the suite owns no stores, and in that case the
            // delete is skipped.
            if (RecordStore.listRecordStores() != null) {
                try {
                    RecordStore.deleteRecordStore(recordName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            super.items.removeAllElements();
        }
        // The value read before the delete wins if it is larger, so a lower in-memory best never
        // replaces a higher stored one.
        if (super.bestScore < recordedScore) {
            super.bestScore = recordedScore;
        }
        super.model.open("BestScore");
        // The best is written as the decimal text of the number, which loadBestScore parses back
        // with parseInt.
        byte data[] = String.valueOf(super.bestScore).getBytes();
        try {
            super.model.recordStore.addRecord(data, 0, data.length);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        super.model.close();
    }

    /**
     * Runs the MIDlet's own cleanup through destroyApp(false), then notifyDestroyed tells the
     * platform the MIDlet has finished. The platform does not call destroyApp after
     * notifyDestroyed, so the cleanup call has to come first.
     */
    public final void exitMidlet() {

        try {
            midlet.destroyApp(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        midlet.notifyDestroyed();
    }

    private void checkBestScore() {
        // newBest is set only when an earlier best exists (nonzero) and is beaten. A first-ever run
        // never triggers the best-score flash.
        if (score > super.bestScore && super.bestScore != 0) {
            if (!super.newBest) {
                super.newBest = true;
            }

        }
    }

    /**
     * Two-call commit for a shown half-step. The first call with rotating set only raises
     * rotationWait to 1. The next call sees it above 0, clears both and applies rotateKeys in
     * rotationDirection. drawGame calls it once per frame while rotating, and also just before
     * starting a new half-step.
     */
    private void advanceRotation() {
        if (rotating && rotationWait > 0) {
            rotating = false;
            rotationWait = 0;
            rotateKeys(rotationDirection);
            return;
        }
        if (rotating) {
            rotationWait++;
        }
    }
}
