/*
 * Animates the eye and mouth overlays on the faces at seats 1 to 3 while a game runs. The
 * constructor turns eighteen sets of parallel per-face tables into rows of FaceAnimation objects.
 * initPlayerAnimations binds the seat views and gives each seat a face row. startAnimateFacesTimer
 * then posts a Handler task that, every 200 ms, records the time since start and calls
 * updateFaces. On each tick a seat keeps its current animation, rolls a new one weighted by
 * frequency, or, after a blink or wink, is moved onto another animation of the same overlay.
 * stopAnimateFacesTimer drops the views and the pending tick, so nothing moves again until the
 * next init and start.
 */
package uk.co.zalnovik.heartsfree;

import android.os.Handler;
import android.os.SystemClock;
import android.widget.ImageView;

import java.util.Random;

/**
 * Views, timer and per-seat state belong to each instance, while the built table faceAnimations is
 * static and shared by all instances.
 */
public class FaceManager {
    /*
    How the faces work
    Each AI face has a set of eye images and mouth images:
    - normal (transparent overlay) and a blink or wink
    - look left
    - look right
    - a special one, e.g. looking down, crossed eyes, squint
    - and a smile

    While the game is running a timer fires at set intervals and each face
    may randomly switch to one of its images, weighted by its frequency.
     */
    private final static int ANIM_EYES = 0;
    /**
     * The type picks the overlay: eyes go to m_eyeAnims and mouth to m_mouthAnims.
     */
    private final static int ANIM_MOUTH = 1;
    /**
     * While the current animation has this subtype, updateFaces rolls a fresh weighted choice on
     * every due tick, and both overlays stay as they are when no entry is picked.
     */
    private final static int ANIM_SUBTYPE_NORMAL = 0;
    /**
     * A current animation with this subtype is never kept. Once its wait is over, updateFaces
     * replaces it with a random entry of the same type but a different subtype, so a face row
     * needs such an entry for each blink it has.
     */
    private final static int ANIM_SUBTYPE_BLINK = 1;

    /**
     * One column of one face's tables, holding the five table values for that animation. As a
     * non-static inner class it can only be created through a FaceManager instance, which is what
     * the constructor does.
     */
    public class FaceAnimation {
        /**
         * Column index j within its face's tables, set by the constructor.
         */
        public int mID;
        public int mType;	// eyes or mouth
        /**
         * A blink-subtype entry is always forced to end after its timed wait instead of waiting on
         * a random roll.
         */
        public int mSubType;	// could be blink
        /**
         * Passed to Random.nextInt as the bound, so it must be at least 1; a value of 50 gives a 1
         * in 50 chance on each roll that reaches this entry.
         */
        public int mFrequency;
        /**
         * Drawable resource id that updateFaces puts on the eye or mouth overlay.
         */
        public int mImage;
        /**
         * Milliseconds on the same clock as mTimeIntoGame. The animation can be replaced only
         * after half of this value plus a random extra below it; a value of 0 makes it replaceable
         * on the next tick.
         */
        public int mDuration;

        /**
         * Copies the table values as given, with no range checks; the FaceManager constructor
         * calls it once per column of every face.
         */
        FaceAnimation(int id, int type, int subtype, int freq, int image, int dur) {
            mID = id;
            mType = type;
            mSubType = subtype;
            mFrequency = freq;
            mImage = image;
            mDuration = dur;
        }
    }

    /**
     * The five arrays of a face are read in parallel by column, so index j of the images, types,
     * subtypes, frequencies and durations all describe one animation. The constructor loops over
     * the images array's length and indexes the other four with it, so they need at least as many
     * entries. Columns 0 and 5 hold the transparent drawable, which clears the eye and mouth
     * overlays respectively.
     */
    public static final int[] faceAnimImages01 = {
            R.drawable.transparent,
            R.drawable.face_01_blink,
            R.drawable.face_01_eyes_left,
            R.drawable.face_01_eyes_right,
            R.drawable.face_01_eyes_down,
            R.drawable.transparent,
            R.drawable.face_01_smile_small
    };

    /**
     * Columns 0 to 4 go to the eye overlay and columns 5 and 6 to the mouth overlay. An overlay
     * keeps its image until another column of its own type is chosen, even while columns of the
     * other type come and go.
     */
    public static final int[] faceAnimType01 = {
            ANIM_EYES,
            ANIM_EYES,
            ANIM_EYES,
            ANIM_EYES,
            ANIM_EYES,
            ANIM_MOUTH,
            ANIM_MOUTH
    };

    /**
     * Only column 1 is a blink here, so when it ends the replacement is drawn from columns 0, 2, 3
     * or 4, the eye entries with the normal subtype.
     */
    public static final int[] faceAnimSubtype01 = {
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_BLINK,
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_NORMAL
    };

    // each tick an image is chosen with a chance of 1 in its frequency
    public static final int[] faceAnimFreq01 = {
            50,
            30,
            75,
            75,
            100,
            150,
            150
    };

    /**
     * Only the blink has a wait. With 25, updateFaces waits 25/2 = 12 ms plus a random 0 to 24 ms,
     * at most 36 ms after it was set, so with ticks 200 ms apart the blink is replaced on the very
     * next tick.
     */
    public static final int[] faceAnimDuration01 = {
            0,
            25,
            0,
            0,
            0,
            0,
            0
    };

    /**
     * Same layout as face 01, with crossed eyes in column 4.
     */
    public static final int[] faceAnimImages02 = {
            R.drawable.transparent,
            R.drawable.face_02_blink,
            R.drawable.face_02_eyes_left,
            R.drawable.face_02_eyes_right,
            R.drawable.face_02_eyes_crossed,
            R.drawable.transparent,
            R.drawable.face_02_smile_small
    };

    /**
     * Same split as face 01: five eye columns, then two mouth columns.
     */
    public static final int[] faceAnimType02 = {
            ANIM_EYES,
            ANIM_EYES,
            ANIM_EYES,
            ANIM_EYES,
            ANIM_EYES,
            ANIM_MOUTH,
            ANIM_MOUTH
    };

    public static final int[] faceAnimSubtype02 = {
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_BLINK,
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_NORMAL
    };

    /**
     * The crossed eyes have bound 500 and are tried only after columns 0 to 3 have all missed.
     * Their chance per roll is (49/50)(29/30)(74/75)(74/75)/500, about 1 in 540.
     */
    public static final int[] faceAnimFreq02 = {
            50,
            30,
            75,
            75,
            500,
            150,
            150
    };

    public static final int[] faceAnimDuration02 = {
            0,
            25,
            0,
            0,
            0,
            0,
            0
    };



    /**
     * Column 4 is a wink, which faceAnimSubtype03 marks as a blink, so it is ended the same way as
     * the blink.
     */
    public static final int[] faceAnimImages03 = {
            R.drawable.transparent,
            R.drawable.face_03_blink,
            R.drawable.face_03_eyes_left,
            R.drawable.face_03_eyes_right,
            R.drawable.face_03_wink,
            R.drawable.transparent,
            R.drawable.face_03_smile_small
    };

    public static final int[] faceAnimType03 = {
            ANIM_EYES,
            ANIM_EYES,
            ANIM_EYES,
            ANIM_EYES,
            ANIM_EYES,
            ANIM_MOUTH,
            ANIM_MOUTH
    };

    /**
     * Columns 1 and 4 are both blinks. The forced replacement after either one therefore comes
     * from columns 0, 2 or 3, and a wink can never lead straight into a blink.
     */
    public static final int[] faceAnimSubtype03 = {
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_BLINK,
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_BLINK,
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_NORMAL
    };

    /**
     * The blink and the wink both have bound 500, so this face blinks far less often than face 01
     * with its 30.
     */
    public static final int[] faceAnimFreq03 = {
            50,
            500,
            110,
            110,
            500,
            150,
            150
    };

    /**
     * The wink's 80 gives a wait of 40 ms plus 0 to 79 ms, at most 119 ms, which is still under
     * one 200 ms tick.
     */
    public static final int[] faceAnimDuration03 = {
            0,
            50,
            0,
            0,
            80,
            0,
            0
    };


    /**
     * Same layout as face 01, with eyes down in column 4.
     */
    public static final int[] faceAnimImages04 = {
            R.drawable.transparent,
            R.drawable.face_04_blink,
            R.drawable.face_04_eyes_left,
            R.drawable.face_04_eyes_right,
            R.drawable.face_04_eyes_down,
            R.drawable.transparent,
            R.drawable.face_04_smile_small
    };

    public static final int[] faceAnimType04 = {
            ANIM_EYES,
            ANIM_EYES,
            ANIM_EYES,
            ANIM_EYES,
            ANIM_EYES,
            ANIM_MOUTH,
            ANIM_MOUTH
    };

    public static final int[] faceAnimSubtype04 = {
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_BLINK,
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_NORMAL
    };


    /**
     * With bounds 50, 40 and five of 150, a roll picks nothing with chance
     * (49/50)(39/40)(149/150)^5, about 0.924. While its current animation is normal, this face
     * picks an entry on roughly 7.6% of ticks.
     */
    public static final int[] faceAnimFreq04 = {
            50,
            40,
            150,
            150,
            150,
            150,
            150
    };

    public static final int[] faceAnimDuration04 = {
            0,
            30,
            0,
            0,
            0,
            0,
            0
    };



    public static final int[] faceAnimImages05 = {
            R.drawable.transparent,
            R.drawable.face_05_blink,
            R.drawable.face_05_eyes_left,
            R.drawable.face_05_eyes_right,
            R.drawable.face_05_eyes_down,
            R.drawable.transparent,
            R.drawable.face_05_smile_small
    };

    public static final int[] faceAnimType05 = {
            ANIM_EYES,
            ANIM_EYES,
            ANIM_EYES,
            ANIM_EYES,
            ANIM_EYES,
            ANIM_MOUTH,
            ANIM_MOUTH
    };

    public static final int[] faceAnimSubtype05 = {
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_BLINK,
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_NORMAL
    };


    /**
     * Look right has bound 300 against 100 for look left, and left is tried first. Left's chance
     * per roll is therefore 1/100 of the rolls reaching column 2, against 0.99 × 1/300 for right,
     * just over three times as often.
     */
    public static final int[] faceAnimFreq05 = {
            50,
            40,
            100,
            300,
            100,
            150,
            150
    };

    public static final int[] faceAnimDuration05 = {
            0,
            30,
            0,
            0,
            0,
            0,
            0
    };


    /**
     * Column 4 is a wink, as for face 03.
     */
    public static final int[] faceAnimImages06 = {
            R.drawable.transparent,
            R.drawable.face_06_blink,
            R.drawable.face_06_eyes_left,
            R.drawable.face_06_eyes_right,
            R.drawable.face_06_wink,
            R.drawable.transparent,
            R.drawable.face_06_smile_small
    };

    public static final int[] faceAnimType06 = {
            ANIM_EYES,
            ANIM_EYES,
            ANIM_EYES,
            ANIM_EYES,
            ANIM_EYES,
            ANIM_MOUTH,
            ANIM_MOUTH
    };

    /**
     * The wink in column 4 is marked as a blink, so it is ended by a forced switch to column 0, 2
     * or 3.
     */
    public static final int[] faceAnimSubtype06 = {
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_BLINK,
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_BLINK,
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_NORMAL
    };


    public static final int[] faceAnimFreq06 = {
            50,
            500,
            150,
            250,
            500,
            150,
            150
    };

    /**
     * Blink wait 20 ms plus 0 to 39 ms; wink wait 40 ms plus 0 to 79 ms.
     */
    public static final int[] faceAnimDuration06 = {
            0,
            40,
            0,
            0,
            80,
            0,
            0
    };


    /**
     * Column 4 is a squint with the normal subtype. It stays on the eye overlay until a later roll
     * picks another eye column.
     */
    public static final int[] faceAnimImages07 = {
            R.drawable.transparent,
            R.drawable.face_07_blink,
            R.drawable.face_07_eyes_left,
            R.drawable.face_07_eyes_right,
            R.drawable.face_07_squint,
            R.drawable.transparent,
            R.drawable.face_07_smile_small
    };

    public static final int[] faceAnimType07 = {
            ANIM_EYES,
            ANIM_EYES,
            ANIM_EYES,
            ANIM_EYES,
            ANIM_EYES,
            ANIM_MOUTH,
            ANIM_MOUTH
    };

    public static final int[] faceAnimSubtype07 = {
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_BLINK,
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_NORMAL
    };


    /**
     * Look left at 120 and look right at 250 give this face a lean to the left, as with face 05.
     */
    public static final int[] faceAnimFreq07 = {
            50,
            40,
            120,
            250,
            120,
            150,
            150
    };

    public static final int[] faceAnimDuration07 = {
            0,
            30,
            0,
            0,
            0,
            0,
            0
    };


    /**
     * Same layout and bounds as face 07 apart from the eyes-down image in column 4.
     */
    public static final int[] faceAnimImages08 = {
            R.drawable.transparent,
            R.drawable.face_08_blink,
            R.drawable.face_08_eyes_left,
            R.drawable.face_08_eyes_right,
            R.drawable.face_08_eyes_down,
            R.drawable.transparent,
            R.drawable.face_08_smile_small
    };

    public static final int[] faceAnimType08 = {
            ANIM_EYES,
            ANIM_EYES,
            ANIM_EYES,
            ANIM_EYES,
            ANIM_EYES,
            ANIM_MOUTH,
            ANIM_MOUTH
    };

    public static final int[] faceAnimSubtype08 = {
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_BLINK,
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_NORMAL
    };


    public static final int[] faceAnimFreq08 = {
            50,
            40,
            120,
            250,
            120,
            150,
            150
    };

    public static final int[] faceAnimDuration08 = {
            0,
            30,
            0,
            0,
            0,
            0,
            0
    };



    /**
     * Same layout as face 01, with eyes down in column 4.
     */
    public static final int[] faceAnimImages09 = {
            R.drawable.transparent,
            R.drawable.face_09_blink,
            R.drawable.face_09_eyes_left,
            R.drawable.face_09_eyes_right,
            R.drawable.face_09_eyes_down,
            R.drawable.transparent,
            R.drawable.face_09_smile_small
    };

    public static final int[] faceAnimType09 = {
            ANIM_EYES,
            ANIM_EYES,
            ANIM_EYES,
            ANIM_EYES,
            ANIM_EYES,
            ANIM_MOUTH,
            ANIM_MOUTH
    };

    public static final int[] faceAnimSubtype09 = {
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_BLINK,
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_NORMAL
    };


    /**
     * All five non-blink columns share bound 150, as in faces 12, 13 and 15.
     */
    public static final int[] faceAnimFreq09 = {
            50,
            40,
            150,
            150,
            150,
            150,
            150
    };

    public static final int[] faceAnimDuration09 = {
            0,
            30,
            0,
            0,
            0,
            0,
            0
    };



    public static final int[] faceAnimImages10 = {
            R.drawable.transparent,
            R.drawable.face_10_blink,
            R.drawable.face_10_eyes_left,
            R.drawable.face_10_eyes_right,
            R.drawable.face_10_eyes_down,
            R.drawable.transparent,
            R.drawable.face_10_smile_small
    };

    public static final int[] faceAnimType10 = {
            ANIM_EYES,
            ANIM_EYES,
            ANIM_EYES,
            ANIM_EYES,
            ANIM_EYES,
            ANIM_MOUTH,
            ANIM_MOUTH
    };

    public static final int[] faceAnimSubtype10 = {
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_BLINK,
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_NORMAL
    };


    /**
     * Eyes down has bound 100 here, but it is tried after both look columns, so its real chance is
     * a little below 1 in 100.
     */
    public static final int[] faceAnimFreq10 = {
            50,
            40,
            150,
            150,
            100,
            150,
            150
    };

    public static final int[] faceAnimDuration10 = {
            0,
            30,
            0,
            0,
            0,
            0,
            0
    };



    /**
     * Column 4 is a wink marked as a blink, ended by a forced switch like the one on face 03.
     */
    public static final int[] faceAnimImages11 = {
            R.drawable.transparent,
            R.drawable.face_11_blink,
            R.drawable.face_11_eyes_left,
            R.drawable.face_11_eyes_right,
            R.drawable.face_11_wink,
            R.drawable.transparent,
            R.drawable.face_11_smile_small
    };

    public static final int[] faceAnimType11 = {
            ANIM_EYES,
            ANIM_EYES,
            ANIM_EYES,
            ANIM_EYES,
            ANIM_EYES,
            ANIM_MOUTH,
            ANIM_MOUTH
    };

    public static final int[] faceAnimSubtype11 = {
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_BLINK,
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_BLINK,
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_NORMAL
    };


    public static final int[] faceAnimFreq11 = {
            50,
            40,
            150,
            150,
            500,
            150,
            150
    };

    /**
     * Wink wait is 40 ms plus a random 0 to 79 ms.
     */
    public static final int[] faceAnimDuration11 = {
            0,
            30,
            0,
            0,
            80,
            0,
            0
    };



    /**
     * Same layout as face 01, with eyes down in column 4.
     */
    public static final int[] faceAnimImages12 = {
            R.drawable.transparent,
            R.drawable.face_12_blink,
            R.drawable.face_12_eyes_left,
            R.drawable.face_12_eyes_right,
            R.drawable.face_12_eyes_down,
            R.drawable.transparent,
            R.drawable.face_12_smile_small
    };

    public static final int[] faceAnimType12 = {
            ANIM_EYES,
            ANIM_EYES,
            ANIM_EYES,
            ANIM_EYES,
            ANIM_EYES,
            ANIM_MOUTH,
            ANIM_MOUTH
    };

    public static final int[] faceAnimSubtype12 = {
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_BLINK,
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_NORMAL
    };


    public static final int[] faceAnimFreq12 = {
            50,
            40,
            150,
            150,
            150,
            150,
            150
    };

    public static final int[] faceAnimDuration12 = {
            0,
            30,
            0,
            0,
            0,
            0,
            0
    };

    /**
     * Same layout as face 01, with eyes down in column 4.
     */
    public static final int[] faceAnimImages13 = {
            R.drawable.transparent,
            R.drawable.face_13_blink,
            R.drawable.face_13_eyes_left,
            R.drawable.face_13_eyes_right,
            R.drawable.face_13_eyes_down,
            R.drawable.transparent,
            R.drawable.face_13_smile_small
    };

    public static final int[] faceAnimType13 = {
            ANIM_EYES,
            ANIM_EYES,
            ANIM_EYES,
            ANIM_EYES,
            ANIM_EYES,
            ANIM_MOUTH,
            ANIM_MOUTH
    };

    public static final int[] faceAnimSubtype13 = {
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_BLINK,
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_NORMAL
    };


    public static final int[] faceAnimFreq13 = {
            50,
            40,
            150,
            150,
            150,
            150,
            150
    };

    public static final int[] faceAnimDuration13 = {
            0,
            30,
            0,
            0,
            0,
            0,
            0
    };



    /**
     * Column 4 is a wink marked as a blink, as on face 03.
     */
    public static final int[] faceAnimImages14 = {
            R.drawable.transparent,
            R.drawable.face_14_blink,
            R.drawable.face_14_eyes_left,
            R.drawable.face_14_eyes_right,
            R.drawable.face_14_wink,
            R.drawable.transparent,
            R.drawable.face_14_smile_small
    };

    public static final int[] faceAnimType14 = {
            ANIM_EYES,
            ANIM_EYES,
            ANIM_EYES,
            ANIM_EYES,
            ANIM_EYES,
            ANIM_MOUTH,
            ANIM_MOUTH
    };

    public static final int[] faceAnimSubtype14 = {
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_BLINK,
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_BLINK,
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_NORMAL
    };


    /**
     * Blink bound 30 makes this the most frequent blinker along with faces 01 and 02.
     */
    public static final int[] faceAnimFreq14 = {
            50,
            30,
            150,
            150,
            500,
            150,
            150
    };

    public static final int[] faceAnimDuration14 = {
            0,
            30,
            0,
            0,
            80,
            0,
            0
    };



    /**
     * Same layout as face 01, with eyes down in column 4.
     */
    public static final int[] faceAnimImages15 = {
            R.drawable.transparent,
            R.drawable.face_15_blink,
            R.drawable.face_15_eyes_left,
            R.drawable.face_15_eyes_right,
            R.drawable.face_15_eyes_down,
            R.drawable.transparent,
            R.drawable.face_15_smile_small
    };

    public static final int[] faceAnimType15 = {
            ANIM_EYES,
            ANIM_EYES,
            ANIM_EYES,
            ANIM_EYES,
            ANIM_EYES,
            ANIM_MOUTH,
            ANIM_MOUTH
    };

    public static final int[] faceAnimSubtype15 = {
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_BLINK,
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_NORMAL
    };


    public static final int[] faceAnimFreq15 = {
            50,
            40,
            150,
            150,
            150,
            150,
            150
    };

    public static final int[] faceAnimDuration15 = {
            0,
            30,
            0,
            0,
            0,
            0,
            0
    };


    /**
     * Same layout as face 01, with eyes down in column 4.
     */
    public static final int[] faceAnimImages16 = {
            R.drawable.transparent,
            R.drawable.face_16_blink,
            R.drawable.face_16_eyes_left,
            R.drawable.face_16_eyes_right,
            R.drawable.face_16_eyes_down,
            R.drawable.transparent,
            R.drawable.face_16_smile_small
    };
    public static final int[] faceAnimType16 = {
            ANIM_EYES,
            ANIM_EYES,
            ANIM_EYES,
            ANIM_EYES,
            ANIM_EYES,
            ANIM_MOUTH,
            ANIM_MOUTH
    };
    public static final int[] faceAnimSubtype16 = {
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_BLINK,
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_NORMAL
    };
    public static final int[] faceAnimFreq16 = {
            50,
            40,
            120,
            250,
            120,
            150,
            150
    };
    public static final int[] faceAnimDuration16 = {
            0,
            30,
            0,
            0,
            0,
            0,
            0
    };

    /**
     * Column 4 is a raised eyebrow on the eye overlay, with the normal subtype.
     */
    public static final int[] faceAnimImages17 = {
            R.drawable.transparent,
            R.drawable.face_17_blink,
            R.drawable.face_17_eyes_left,
            R.drawable.face_17_eyes_right,
            R.drawable.face_17_eyebrow_raise,
            R.drawable.transparent,
            R.drawable.face_17_smile_small
    };
    public static final int[] faceAnimType17 = {
            ANIM_EYES,
            ANIM_EYES,
            ANIM_EYES,
            ANIM_EYES,
            ANIM_EYES,
            ANIM_MOUTH,
            ANIM_MOUTH
    };
    public static final int[] faceAnimSubtype17 = {
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_BLINK,
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_NORMAL
    };

    public static final int[] faceAnimFreq17 = {
            50,
            40,
            120,
            250,
            120,
            150,
            150
    };

    public static final int[] faceAnimDuration17 = {
            0,
            30,
            0,
            0,
            0,
            0,
            0
    };

    public static final int[] faceAnimImages18 = {
            R.drawable.transparent,
            R.drawable.face_18_blink,
            R.drawable.face_18_eyes_left,
            R.drawable.face_18_eyes_right,
            R.drawable.face_18_eyes_down,
            R.drawable.transparent,
            R.drawable.face_18_smile_small
    };

    public static final int[] faceAnimType18 = {
            ANIM_EYES,
            ANIM_EYES,
            ANIM_EYES,
            ANIM_EYES,
            ANIM_EYES,
            ANIM_MOUTH,
            ANIM_MOUTH
    };

    public static final int[] faceAnimSubtype18 = {
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_BLINK,
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_NORMAL,
            ANIM_SUBTYPE_NORMAL
    };

    /**
     * Left, right and down each have their own bound, 200, 170 and 130.
     */
    public static final int[] faceAnimFreq18 = {
            50,
            40,
            200,
            170,
            130,
            150,
            150
    };

    public static final int[] faceAnimDuration18 = {
            0,
            30,
            0,
            0,
            0,
            0,
            0
    };




    /**
     * Row r of each allFace_ table is face r, and a seat's mAIPlayerID selects that row, so valid
     * face values run 0 to 17. All five tables must list the faces in the same order, since the
     * constructor reads row ai from each.
     */
    public static final int[][] allFace_Images = {
            faceAnimImages01,
            faceAnimImages02,
            faceAnimImages03,
            faceAnimImages04,
            faceAnimImages05,
            faceAnimImages06,
            faceAnimImages07,
            faceAnimImages08,
            faceAnimImages09,
            faceAnimImages10,
            faceAnimImages11,
            faceAnimImages12,
            faceAnimImages13,
            faceAnimImages14,
            faceAnimImages15,
            faceAnimImages16,
            faceAnimImages17,
            faceAnimImages18
    };
    /**
     * Row order must match allFace_Images.
     */
    public static final int[][] allFace_Types = {
            faceAnimType01,
            faceAnimType02,
            faceAnimType03,
            faceAnimType04,
            faceAnimType05,
            faceAnimType06,
            faceAnimType07,
            faceAnimType08,
            faceAnimType09,
            faceAnimType10,
            faceAnimType11,
            faceAnimType12,
            faceAnimType13,
            faceAnimType14,
            faceAnimType15,
            faceAnimType16,
            faceAnimType17,
            faceAnimType18
    };
    /**
     * Row order must match allFace_Images.
     */
    public static final int[][] allFace_Subtypes = {
            faceAnimSubtype01,
            faceAnimSubtype02,
            faceAnimSubtype03,
            faceAnimSubtype04,
            faceAnimSubtype05,
            faceAnimSubtype06,
            faceAnimSubtype07,
            faceAnimSubtype08,
            faceAnimSubtype09,
            faceAnimSubtype10,
            faceAnimSubtype11,
            faceAnimSubtype12,
            faceAnimSubtype13,
            faceAnimSubtype14,
            faceAnimSubtype15,
            faceAnimSubtype16,
            faceAnimSubtype17,
            faceAnimSubtype18
    };
    /**
     * Row order must match allFace_Images.
     */
    public static final int[][] allFace_Freq = {
            faceAnimFreq01,
            faceAnimFreq02,
            faceAnimFreq03,
            faceAnimFreq04,
            faceAnimFreq05,
            faceAnimFreq06,
            faceAnimFreq07,
            faceAnimFreq08,
            faceAnimFreq09,
            faceAnimFreq10,
            faceAnimFreq11,
            faceAnimFreq12,
            faceAnimFreq13,
            faceAnimFreq14,
            faceAnimFreq15,
            faceAnimFreq16,
            faceAnimFreq17,
            faceAnimFreq18
    };
    /**
     * Row order must match allFace_Images.
     */
    public static final int[][] allFace_Duration = {
                faceAnimDuration01,
                faceAnimDuration02,
                faceAnimDuration03,
                faceAnimDuration04,
                faceAnimDuration05,
                faceAnimDuration06,
                faceAnimDuration07,
                faceAnimDuration08,
                faceAnimDuration09,
                faceAnimDuration10,
                faceAnimDuration11,
                faceAnimDuration12,
                faceAnimDuration13,
                faceAnimDuration14,
                faceAnimDuration15,
                faceAnimDuration16,
                faceAnimDuration17,
                faceAnimDuration18
        };
    /**
     * The outer array is sized here, but its rows stay null until a FaceManager is constructed.
     * Each construction rebuilds every row from the tables.
     */
    public static final FaceAnimation[][] faceAnimations = new FaceAnimation[allFace_Images.length][];

    /**
     * Per-seat animation state, written by updateFaces apart from the reset in
     * startAnimateFacesTimer.
     */
    public class PlayerFaceState {
        /**
         * Game time in ms when the current animation was set. Start resets it to 0 so that a large
         * value from an earlier game cannot hold off the next change.
         */
        public long mLastUpdateTime;
        /**
         * Row of faceAnimations used by this seat, copied from faceIndices; it is not the seat
         * number.
         */
        public int mAIPlayerID;
        /**
         * The most recently chosen entry, of either type. Null means the next tick always rolls.
         */
        public FaceAnimation mCurrentAnimation;
        /**
         * Random extra wait from 0 to mDuration - 1, drawn when the animation is set.
         */
        public int mAddedDelay;

        PlayerFaceState(int playerID) {
            mAIPlayerID = playerID;
            mLastUpdateTime = 0L;
            mCurrentAnimation = null;
            mAddedDelay = 0;
        }

    }

    /**
     * Indexed by seat and read at seats 1 to 3, so each array needs at least four entries. They
     * are null whenever the timer is stopped, which makes start and updateFaces return at once.
     */
    private ImageView[] m_faces = null;
    private ImageView[] m_eyeAnims = null;
    private ImageView[] m_mouthAnims = null;

    /**
     * uptimeMillis at the last start; each tick measures mTimeIntoGame from it.
     */
    public long mStartTime = 0;
    public long mTimeIntoGame = 0;
    /**
     * The no-argument Handler posts to the Looper of the thread that creates the FaceManager.
     * Ticks run on that thread, which must be the one that owns the ImageViews.
     */
    private Handler mTimerHandler = new Handler();
    /**
     * Used for every roll and delay in updateFaces.
     */
    public Random randomGenerator = new Random();
    private Runnable mUpdateFacesTask = new Runnable() {
        public void run() {
            // Time is updated before updateFaces so that the due checks use this tick's value.
            mTimeIntoGame = SystemClock.uptimeMillis() - mStartTime;

            updateFaces();

            // Posting itself again keeps a 200 ms chain going until removeCallbacks in start or
            // stop breaks it.
            mTimerHandler.postDelayed(this, 200);
        }
    };

    /**
     * One state per seat, seat 0 included, all null until initPlayerAnimations runs with views.
     * Only that call sets m_faces, so the states are always in place once updateFaces gets past
     * its null check.
     */
    public PlayerFaceState[] playerFaces = new PlayerFaceState[4];

    /**
     * For face ai and column j it wraps the five table values into one FaceAnimation.
     */
    public FaceManager() {
        for (int ai = 0; ai< allFace_Images.length; ai++) {
            faceAnimations[ai] = new FaceAnimation[allFace_Images[ai].length];
            for (int j = 0; j< allFace_Images[ai].length; j++) {
                faceAnimations[ai][j] = new FaceAnimation(j,allFace_Types[ai][j],allFace_Subtypes[ai][j],allFace_Freq[ai][j],allFace_Images[ai][j],allFace_Duration[ai][j]);
            }
        }
    }

    /**
     * faceIndices needs four entries, and eyes and mouths, like faces, at least four views each.
     * The call leaves the timer stopped, so startAnimateFacesTimer must follow for the faces to
     * move.
     */
    void initPlayerAnimations(int faceIndices[], ImageView[] faces, ImageView[] eyes, ImageView[] mouths) {
        // Stopping first removes any queued tick before the views and face states are swapped. If
        // faces is null, the views stay null, so a later start does nothing.
        stopAnimateFacesTimer();

        if (faces!=null) {
            m_faces = faces;
            m_eyeAnims = eyes;
            m_mouthAnims = mouths;

            // player 0 is the human, only the AI players get animated faces
            for (int i = 1; i < 4; i++) {
                // Clearing both overlays shows the bare face until the first pick sets an image.
                m_eyeAnims[i].setImageDrawable(null);
                m_mouthAnims[i].setImageDrawable(null);

                // 255 is fully opaque on the int setAlpha scale; updateFaces sets the same value
                // again on each tick.
                m_faces[i].setAlpha(255);
                m_eyeAnims[i].setAlpha(255);
                m_mouthAnims[i].setAlpha(255);
            }

            // New states carry no current animation, so each seat's first tick always rolls.
            for (int i = 0; i < 4; i++) {
                // faceIndices[i] becomes the face table index and must be 0 to 17. Seat 0's value
                // is stored but never read by updateFaces.
                playerFaces[i] = new PlayerFaceState(faceIndices[i]);
            }
        }

    }

    /**
     * Needs initPlayerAnimations first. It resets game time and seat times, then posts the first
     * tick 100 ms out.
     */
    public void startAnimateFacesTimer() {
        if (m_faces==null)
            return;

        mStartTime = SystemClock.uptimeMillis();
        mTimeIntoGame = 0;
        // Seat 0 is skipped because updateFaces never animates it.
        for (int i = 1; i < 4; i++) {
            if (playerFaces[i] != null)
                playerFaces[i].mLastUpdateTime = 0L;
        }
        if (mTimerHandler != null && mUpdateFacesTask!=null) {
            // Removing the task first means a repeated start restarts the single tick chain
            // instead of running two chains side by side.
            mTimerHandler.removeCallbacks(mUpdateFacesTask);
            mTimerHandler.postDelayed(mUpdateFacesTask, 100);
        }
    }

    public void stopAnimateFacesTimer() {
        // With the views gone, a direct call to updateFaces or startAnimateFacesTimer also returns
        // at once.
        m_faces=null;
        m_eyeAnims = null;
        m_mouthAnims = null;

        if (mTimerHandler != null && mUpdateFacesTask!=null) {
            mTimerHandler.removeCallbacks(mUpdateFacesTask);
        }
    }

    /**
     * For each of seats 1 to 3 it checks whether the current animation is due for a change and, if
     * so, picks one and sets its image. At most one overlay per seat changes per call.
     */
    public void updateFaces() {
        if (m_faces == null)
            return;

        for (int i = 1; i < 4; i++) {
            if (m_faces==null || m_faces[i]==null) continue;

            // The alpha is set again on every call, so the three views stay fully opaque.
            m_faces[i].setAlpha(255);
            m_eyeAnims[i].setAlpha(255);
            m_mouthAnims[i].setAlpha(255);

            PlayerFaceState pfs = playerFaces[i];
            FaceAnimation newFace = null;
            // Due when there is no current animation, or when mTimeIntoGame has reached the set
            // time plus half the duration plus the random delay. Example: a blink of 30 set at
            // 4000 with delay 10 is due from 4025, so the tick near 4200 replaces it; entries with
            // duration 0 are due on every tick.
            if (pfs.mCurrentAnimation==null || (mTimeIntoGame>=(pfs.mLastUpdateTime+(pfs.mCurrentAnimation.mDuration/2)+pfs.mAddedDelay))) {
                if (pfs.mCurrentAnimation==null || pfs.mCurrentAnimation.mSubType==ANIM_SUBTYPE_NORMAL) {
                    // Entries are tried in column order, and the first whose 1-in-mFrequency roll
                    // hits wins. Earlier columns get their full chance and later ones less; if
                    // none hits, newFace stays null.
                    for (int j = 0; j < faceAnimations[pfs.mAIPlayerID].length; j++) {
                        FaceAnimation aFace = faceAnimations[pfs.mAIPlayerID][j];

                        if (randomGenerator.nextInt(aFace.mFrequency) == 0) {
                            newFace = aFace;
                            break;
                        }
                    }
                }
                else {
                    // end a blink or wink with another animation of the same type
                    do {
                        // Draws columns at random until one has the same type and a different
                        // subtype; after face 03's wink that means column 0, 2 or 3. The loop ends
                        // only if such a column exists in the row.
                        newFace = faceAnimations[pfs.mAIPlayerID][randomGenerator.nextInt(faceAnimations[pfs.mAIPlayerID].length)];
                    } while (newFace.mSubType==pfs.mCurrentAnimation.mSubType || newFace.mType!=pfs.mCurrentAnimation.mType);
                }

                // A null newFace leaves the state and both overlays as they were, so the next tick
                // rolls again.
                if (newFace!=null) {
                    // now set this animation up
                    pfs.mCurrentAnimation = newFace;
                    // Starts the wait for this animation from the current tick's time.
                    pfs.mLastUpdateTime = mTimeIntoGame;
                    if (newFace.mDuration > 0) {
                        // nextInt needs a positive bound, so duration 0 takes the branch below; a
                        // 30 ms blink gets 0 to 29.
                        pfs.mAddedDelay = randomGenerator.nextInt(newFace.mDuration);
                    }
                    else
                        pfs.mAddedDelay = 0;

                    // Only the overlay of the chosen type changes; the other keeps its image.
                    if (newFace.mType==ANIM_EYES)
                        m_eyeAnims[i].setImageResource(newFace.mImage);
                    else
                        m_mouthAnims[i].setImageResource(newFace.mImage);
                }
            }
        }
    }
}
