/*
 * Android view that draws and runs a four-seat Hearts card game on the GridBaseView3 grid, while a
 * native engine behind the eng_ methods holds the rules, move history and AI search. Touches pick
 * cards from the bottom hand row and are checked against the engine's legal-move list before an
 * animation starts. The overridden gameSpecific hooks then chain follow-up animation steps and
 * commit each move to the engine. AI and hint searches run on a worker thread that polls shared
 * volatile flags and posts MESSAGE_HEARTS_AI_MOVE_FOUND; playAIMove then reads the chosen move and
 * animates it. initView must run first, because it loads the native library and starts a match,
 * and refreshBoardState rebuilds every card square from engine state after each change. A save
 * holds the match settings and the move list, and a restore rebuilds the game by replaying those
 * moves from the saved seed.
 */
package uk.co.zalnovik.hearts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import uk.co.zalnovik.fireballUI.GridBaseView3;
import uk.co.zalnovik.fireballUI.GridSquareBase;
import uk.co.zalnovik.heartsfree.R;

//==============================================================================================================
// view class for the hearts card game

public class HeartsGridView extends GridBaseView3 {

    /**
     * Bridge to the native engine in the hearts-engine library, which initView loads, so none of
     * these may be called before initView. Hands come back as 13-entry arrays and the table as 4
     * entries indexed by seat. Entries above zero are card codes, worked out as suit*16 + face
     * value. Move data is a 5-int array: [0] is an EMove type, [1] is the card played or the first
     * passed card, and [2] and [3] are the other passed cards. playPassMove puts the passing seat
     * in [4].
     */
    public native boolean eng_initNewGame(int seed, int rules);
    public native int eng_getGameStage();
    public native int eng_getCurrentPlayer();
    public native int eng_getHandCards(int playerToQuery)[];
    public native int eng_getTableCards()[];
    public native int eng_generateLegalMoves();
    /**
     * Indices from 0 up to the count returned by eng_generateLegalMoves read legal moves.
     * playAIMove passes -1 instead, to read the move produced by the search that findAIMove
     * started.
     */
    public native int[] eng_getMoveData(int moveNumber);
    public native boolean eng_isMoveLegal(int move_arg[]);
    public native int eng_testGameState();
    public native boolean eng_playUserMove(int move_arg[]);
    public native void eng_playAIMove();
    /**
     * findAIMove calls Start once on its worker thread, then calls Continue repeatedly until it
     * returns true or a stop or abandon flag is seen.
     */
    public native boolean eng_generateAIMove_Start(int AIStrength, int AIStyle);   // start search
    public native boolean eng_generateAIMove_Continue();    // perform search (returns true if complete)
    public native int eng_getDealer();
    public native int[] eng_getScoreTableData();
    public native int[] eng_getScoreData();
    public native int eng_getCurrentMoveInHistory();
    public native int eng_getTotalMovesInHistory();
    /**
     * Returns the same 5-int move layout. SaveCurrentGame uses it to walk moves 0 to
     * eng_getCurrentMoveInHistory()-1 in order.
     */
    public native int[] eng_getMoveFromHistory(int moveToGet);
    public native void eng_jumpToGivenMove(int moveNumber);
    public native void eng_rewindSingleMove();
    public native int eng_getLastWinner();
    public native int eng_getPassMode();
    public native int eng_getHeartsBroken();

    /**
     * Results of eng_testGameState. Only EGameContinues means play goes on. getWinner maps the
     * four win codes to seats 0 to 3 and the draw to 4.
     */
    public static final int EGameInvalid = 1;
    public static final int EGameContinues = 0;
    public static final int EGamePlayer0Win = 2;
    public static final int EGamePlayer1Win = 3;
    public static final int EGamePlayer2Win = 4;
    public static final int EGamePlayer3Win = 5;
    public static final int EGameDraw = 6;

    /**
     * Move types, found in element 0 of move data. The animation and commit code branches on
     * these. A -1 in that element makes gameSpecificMakeMove report that there is no move.
     */
    public static final int EMoveInvalid = 0;
    public static final int EMoveShuffleAndDealHand = 1;
    public static final int EMoveChoosePassCards = 2;
    public static final int EMoveTakePassedCards = 3;
    public static final int EMovePlayCard = 4;
    public static final int EMoveResolveTrickScore = 5;
    public static final int EMoveResolveHandScore = 6;

    /**
     * Stages from eng_getGameStage. Human input is taken only in EStagePlayCard and
     * EStageChoosePassCards, and isAIMove treats dealing, taking passed cards and hand scoring as
     * automatic steps. refreshBoardState lays out the hand only from EStageChoosePassCards upward,
     * so this numeric order matters.
     */
    public static final int EStageNone = 0;
    public static final int EStageShuffleAndDealHand = 1;
    public static final int EStageChoosePassCards = 2;
    public static final int EStageTakePassedCards = 3;
    public static final int EStagePlayCard = 4;
    public static final int EStageResolveTrickScore = 5;
    public static final int EStageResolveHandScore = 6;
    public static final int EStageGameOver = 7;

    /**
     * Pass direction from eng_getPassMode. The first three values index m_arrowImages. They also
     * pick where cards fly to: 201 for left, 203 for right, 202 otherwise. Cards are received from
     * 203 for left, 201 for right and 202 otherwise.
     */
    public static final int EPassToLeft=0;
    public static final int EPassToRight=1;
    public static final int EPassToOpposite=2;
    public static final int EPassNone=3;

    /**
     * Seat types held in m_playerType. Human is 0 and CPU is 1, so the sum of seats 0 and 1 tells
     * the mode: a sum of 1 means exactly one of them is CPU, and a sum of 0 means both are human.
     */
    public static final int PLAYER_HUMAN = 0;
    public static final int PLAYER_CPU = 1;

    // suits

    public static final int K_Hearts = 0;
    /**
     * Suit numbers are the high part of a card code (code / 16). getOrderedHand sorts by its own
     * weights instead, hearts first, then clubs, diamonds and spades, so this numeric order is not
     * the order shown on screen.
     */
    public static final int K_Diamonds = 1;
    public static final int K_Clubs = 2;
    public static final int K_Spades = 3;
    public static final int K_NoTrumps = 4;

    // face values
    public static final int K_NoCard = 0;
    /**
     * Face values are the low part of a card code, so code = suit*16 + face. The two of clubs is
     * 2*16 + 2 = 34, and the queen of spades is 3*16 + 12 = 60; these are the two codes the
     * illegal-move checks test. K_One and K_Ace both map to the ace image in the card tables.
     */
    public static final int K_One = 1;
    public static final int K_Two = 2;
    public static final int K_Three = 3;
    public static final int K_Four = 4;
    public static final int K_Five = 5;
    public static final int K_Six = 6;
    public static final int K_Seven = 7;
    public static final int K_Eight = 8;
    public static final int K_Nine = 9;
    public static final int K_Ten = 10;
    public static final int K_Jack = 11;
    public static final int K_Queen = 12;
    public static final int K_King = 13;
    public static final int K_Ace = 14;
    public static final int K_Joker = 15;

    /**
     * When set, refreshBoardState greys out, during the human's play turn, any hand card that has
     * no matching EMovePlayCard legal move.
     */
    private boolean m_showLegalMoves;

    private int m_boardType;
    private int m_pieceType;
    /**
     * Kinds of animation, held in m_animateMoveType. HINT makes playAIMove mark the suggested
     * cards instead of playing them. PART_JUMP_UI stops postAnimationRefreshBoardState from
     * rebuilding the board.
     */
    private static final int ANIMATION_TYPE_STANDARD = 0;
    private static final int ANIMATION_TYPE_HINT = 3;
    private static final int ANIMATION_TYPE_PART_JUMP_AI = 1;
    private static final int ANIMATION_TYPE_PART_JUMP_UI = 2;
    private static final int ANIMATION_TYPE_PART_JUMP_HINT = 4;

    /**
     * Options passed to initView. Fast animation uses fewer frames, for example 10 instead of 20.
     * Tap-to-play plays a raised card when the player taps above the hand, not when the finger is
     * released. Tap-to-clear-trick leaves a finished trick on the table until the player taps.
     */
    private boolean m_fastAnimation;
    private boolean m_tapToPlay;
    private boolean m_tapToClearTrick;

    /**
     * Count of legal moves from the last eng_generateLegalMoves call. Only eng_getMoveData indices
     * below this count are valid, and the count changes whenever the engine position changes.
     */
    public int m_currentLegalMoveCount;

    /**
     * Message codes posted to the activity handler for sound effects, game over, AI results and
     * illegal moves. playAIMove also posts the plain code 0 after a move it commits without
     * animation.
     */
    public static final int MESSAGE_HEARTS_PIECE_SFX = 103;
    public static final int MESSAGE_HEARTS_SWISH_SFX = 106;
    public static final int MESSAGE_HEARTS_GAME_OVER = 101;
    public static final int MESSAGE_HEARTS_MATCH_OVER = 102;
    public static final int MESSAGE_HEARTS_READY_FOR_ACTION = 104;
    public static final int MESSAGE_HEARTS_AI_MOVE_FOUND = 105;
    public static final int MESSAGE_HEARTS_ILLEGAL_MOVE = 107;

    private Button m_undoButton;
    private Button m_menuButton;
    private Button m_passButton;
    private ImageView[] m_arrowImages=null;
    private LinearLayout[] m_playerLayouts;
    private LinearLayout m_passLayout;
    private LinearLayout m_twoOfClubsLayout;
    private LinearLayout m_info1;
    private LinearLayout m_info2;
    private ImageView m_thinkingAnim;

    /**
     * An inactive board ignores touches, keys and drag input, and is never made focusable.
     */
    private boolean m_inactiveBoard;
    /**
     * Scratch 5-int move buffer. Engine calls replace it with the arrays they return, and
     * RestoreSavedGame fills it in place before each replayed move.
     */
    public int[] mMoveData;
    /**
     * Seed for eng_initNewGame. setUpNewMatch takes it from elapsed real time and the save stores
     * it, so a restore can start the engine from the same seed before replaying the moves.
     */
    public int m_seed;
    public int m_rules;
    /**
     * Per-seat settings with four entries each. setUpNewMatch replaces the strength and style
     * fields with the caller's arrays; it does not fill the existing ones.
     */
    public int[] m_playerType;
    public int[] m_AIStrength;
    public int[] m_AIStyle;
    public int m_blindBidOptionPassed;
    int[] mScoreData;
    public int mLastMoveSquare1;
    public int mLastMoveSquare2;
    public int mLastBidMadeBy;
    public int mChosenBid;
    public long mTargetThinkingTime;
    public int mMidThinkMove[];
    public int mMidThinkMove_Prev[];
    /**
     * Shared between the UI thread and the search thread started by findAIMove, so they are
     * volatile. m_aiThinking is true while a search runs. m_aiForceStop ends the search but still
     * posts its result, while m_abandonSearch ends it without posting anything.
     */
    public volatile boolean m_aiThinking;
    public volatile boolean m_aiForceStop;
    public volatile boolean m_abandonSearch;
    /**
     * The last search thread started. cleanUpGridBaseView interrupts it and clears this field.
     */
    private Thread m_currentAIThread;
    /**
     * True from construction until unlockBoard runs. While it is set, touches, keys and drags are
     * ignored and the game does not count as interruptible.
     */
    public boolean m_boardLocked;

    /**
     * 15000-byte buffer, allocated in initView, that holds the move list for save and restore.
     * SaveCurrentGame writes the whole buffer whenever there is at least one move.
     */
    public byte[] mMoveHistory;

    /**
     * Reason for the last rejected card, set before MESSAGE_HEARTS_ILLEGAL_MOVE is sent. 1 means
     * hearts were led before being broken, 2 means the two of clubs must lead, 3 means hearts or
     * the queen of spades on the first trick, and 0 means none of these.
     */
    public int mIllegalMoveType;

    public int m_hintSquare1;
    public int m_hintSquare2;
    public int m_selectorX;
    public int m_selectorY;

    public static final int MAX_BOARD_SQUARES = 64;

    public long mlastMidThinkUpdateTime;
    /**
     * Move data being animated, its animation kind, and whether the once-per-move follow-up step
     * in gameSpecificGetNextAnimation has run. setupCardMoveAnim, playPassMove and the
     * take-passed-cards path clear the flag, so the follow-up step runs exactly once for each of
     * them.
     */
    public int m_animateMoveType;
    public int m_animateMoveInfo[];
    public boolean m_animateHandResetDone;
    private TextView[] m_tricks;
    private TextView[] m_scores;
    private TextView[] m_names;

    public boolean mFirstTimeRender = true;

    /**
     * Both constructors set the same defaults: a five-int move buffer, four-seat settings arrays,
     * no last move or bid, no search running, and the board locked. initView must still be called
     * before the view can be used.
     */
    public HeartsGridView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mMoveData = new int[5];
        m_playerType = new int[4];
        m_AIStrength = new int[4];
        m_AIStyle = new int[4];

        mLastMoveSquare1 = -1;
        mLastMoveSquare2 = -1;
        mChosenBid = -1;
        m_aiThinking = false;
        m_aiForceStop = false;
        m_abandonSearch = false;
        mScoreData = null;
        m_currentAIThread = null;
        m_boardLocked = true;
    }

    /**
     * Same defaults as the two-argument constructor. When adding a field, keep the two
     * constructors in step.
     */
    public HeartsGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mMoveData = new int[5];
        m_playerType = new int[4];
        m_AIStrength = new int[4];
        m_AIStyle = new int[4];

        mLastMoveSquare1 = -1;
        mLastMoveSquare2 = -1;
        mChosenBid = -1;
        m_aiThinking = false;
        m_aiForceStop = false;
        m_abandonSearch = false;
        mScoreData = null;
        m_currentAIThread = null;
        m_boardLocked = true;
    }

    //==============================================================================================================
    // big-endian int conversion used by the save file

    public static final int byteArrayToInt(byte [] b) {
        // Reads exactly four bytes, most significant first. The lower three bytes are masked to
        // stay unsigned, and the top byte's sign lands in bit 31 after the shift. Example: {0, 0,
        // 8, 52} gives 8*256 + 52 = 2100. An array shorter than four bytes throws.
        return (b[0] << 24)
                + ((b[1] & 0xFF) << 16)
                + ((b[2] & 0xFF) << 8)
                + (b[3] & 0xFF);
    }

    /**
     * Inverse of byteArrayToInt: 2100 becomes {0, 0, 8, 52}. Each cast keeps only one 8-bit slice,
     * so negative values round-trip as well.
     */
    public static final byte[] intToByteArray(int value) {
        return new byte[] {
                (byte) (value >>> 24),
                (byte) (value >>> 16),
                (byte) (value >>> 8),
                (byte) value};
    }

    //==============================================================================================================
    // draw drop shadows under cards using the shadow image

    public short m_shadowShift = 0;
    /**
     * Bitmap index of the shadow image, found by refreshBoardState. m_shadowShift above is the
     * shadow's offset down and right, set on resize to one tenth of the card width.
     */
    public int mShadowImage = 0;

    /**
     * Draws a shadow under every square that shows a floater. Resting cards are handled first and
     * moving cards second, so the shadow of a moving card lies over those of resting cards. onDraw
     * calls this after the backgrounds and before any card image, so each card covers its own
     * shadow. Rotation and scale pivot near the card centre, so the shadow follows the card's own
     * transform.
     */
    public void DrawDropShadows(Canvas currentCanvas) {
        boolean transformed;

        // draw shadows
        for(int id=0;id<importantSquares.length;id++) {
            if(importantSquares[id].floaterImageID>=0 && !importantSquares[id].beingAnimated) {
                if(importantSquares[id].floaterRotation_Fixed!=0.0f) {
                    currentCanvas.save();
                    currentCanvas.rotate(importantSquares[id].floaterRotation_Fixed, importantSquares[id].posX+importantSquares[id].floaterShiftX+importantSquares[id].sizeX/2, importantSquares[id].posY+importantSquares[id].floaterShiftY+importantSquares[id].sizeY/2);
                }
                // Resting shadows take the square's floater alpha, so a fading card fades its
                // shadow too.
                mPaint.setAlpha(importantSquares[id].floaterAlpha);
                currentCanvas.drawBitmap(mBitmapArray[mShadowImage], importantSquares[id].posX+importantSquares[id].floaterShiftX + m_shadowShift,importantSquares[id].posY+importantSquares[id].floaterShiftY+ m_shadowShift,mPaint);

                if(importantSquares[id].floaterRotation_Fixed!=0.0f) {
                    currentCanvas.restore();
                }
            }
        }
        // Moving cards: any rotation or scale needs a matching save and restore of the canvas,
        // which transformed tracks.
        for(int id=0;id<importantSquares.length;id++) {
            if(importantSquares[id].floaterImageID>=0 && importantSquares[id].beingAnimated) {
                transformed = false;
                if(importantSquares[id].floaterRotation!=0.0f) transformed=true;
                if(importantSquares[id].scaleX != 1.0f) transformed=true;
                if(importantSquares[id].scaleY != 1.0f) transformed=true;

                if(transformed) {
                    currentCanvas.save();
                    if(importantSquares[id].floaterRotation!=0.0f) {
                        currentCanvas.rotate(importantSquares[id].floaterRotation,importantSquares[id].posX+importantSquares[id].floaterShiftX+importantSquares[id].sizeX/2,importantSquares[id].posY+importantSquares[id].floaterShiftY+importantSquares[id].sizeY/2);
                    }
                    if(importantSquares[id].scaleX != 1.0f || importantSquares[id].scaleY != 1.0f) {
                        // Scaling pivots on the shadow's own centre, which is the card centre
                        // moved by m_shadowShift.
                        currentCanvas.scale(importantSquares[id].scaleX,importantSquares[id].scaleY,importantSquares[id].posX+importantSquares[id].floaterShiftX+m_shadowShift + importantSquares[id].sizeX/2,importantSquares[id].posY+importantSquares[id].floaterShiftY+ m_shadowShift+importantSquares[id].sizeY/2);
                    }
                }
                currentCanvas.drawBitmap(mBitmapArray[mShadowImage], importantSquares[id].posX+importantSquares[id].floaterShiftX+ m_shadowShift,importantSquares[id].posY+importantSquares[id].floaterShiftY+m_shadowShift,mPaint);

                if(transformed) {
                    currentCanvas.restore();
                }
            }
        }
    }

    //==============================================================================================================
    // handle saving and restoring current game - this is a fiddly thing because when we restore a
    // game it currently involves 'replaying' the moves
    // it also has to save match information too

    public boolean IsGameSavableNow() {
        // Saving depends only on viewAccessMode being 0. Unlike IsGameInterruptibleNow, it still
        // allows saving while the board is locked or a search is running.
        if(viewAccessMode!=0) return false;
        return true;
    }

    /**
     * Interruptible only when view access mode is 0, the board is unlocked and no search is
     * running. updateUndoAndMenuButtons relies on this to grey out undo and menu.
     */
    public boolean IsGameInterruptibleNow() {
        if(viewAccessMode!=0) return false;
        if(isBoardLocked()) return false;
        if(isAIThinking()) return false;
        return true;
    }

    /**
     * File layout: one version byte, then sixteen 4-byte ints (four player types, four strengths,
     * four styles, blind-bid flag, rules, seed, move count), then the move buffer.
     * RestoreSavedGame reads the fields in exactly this order. A write error gives false.
     */
    public boolean SaveCurrentGame(FileOutputStream fs) {
        int numMoves;

        try {
            // The byte widens to the write(int) overload, which writes only its low 8 bits, so the
            // version takes exactly one byte.
            fs.write(SAVE_VERSION_NUMBER_GAME);
            fs.write(intToByteArray(m_playerType[0]));
            fs.write(intToByteArray(m_playerType[1]));
            fs.write(intToByteArray(m_playerType[2]));
            fs.write(intToByteArray(m_playerType[3]));
            fs.write(intToByteArray(m_AIStrength[0]));
            fs.write(intToByteArray(m_AIStrength[1]));
            fs.write(intToByteArray(m_AIStrength[2]));
            fs.write(intToByteArray(m_AIStrength[3]));
            fs.write(intToByteArray(m_AIStyle[0]));
            fs.write(intToByteArray(m_AIStyle[1]));
            fs.write(intToByteArray(m_AIStyle[2]));
            fs.write(intToByteArray(m_AIStyle[3]));
            fs.write(intToByteArray(m_blindBidOptionPassed));
            fs.write(intToByteArray(m_rules));
            fs.write(intToByteArray(m_seed));
            // Saves moves up to the engine's current position in history, which can be fewer than
            // the total after undo or review.
            numMoves=eng_getCurrentMoveInHistory();
            fs.write(intToByteArray(numMoves));
            // Each move's five ints are narrowed to bytes and stored from offset 4*z. Card codes
            // reach at most 3*16 + 15 = 63, which fits in a signed byte. The offsets go up to
            // 4*z+4, so the 15000-byte buffer covers up to 3749 moves.
            for(int z=0;z<numMoves;z++) {
                mMoveData = eng_getMoveFromHistory(z);
                mMoveHistory[4*z]=(byte)(mMoveData[0]);
                mMoveHistory[4*z+1]=(byte)(mMoveData[1]);
                mMoveHistory[4*z+2]=(byte)(mMoveData[2]);
                mMoveHistory[4*z+3]=(byte)(mMoveData[3]);
                mMoveHistory[4*z+4]=(byte)(mMoveData[4]);
            }
            // The whole buffer is written, not just the used part. The move count written just
            // before tells the restore how many moves to replay.
            if(eng_getCurrentMoveInHistory()>0)
                fs.write(mMoveHistory);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Rebuilds the game by starting from the saved seed and replaying every saved move through the
     * engine. Nothing is animated. A file cut short, or a read error, gives false.
     */
    public boolean RestoreSavedGame(FileInputStream fs) {
        int numMoves,version;

        try {
            byte[] intBytes = new byte[4];
            byte[] versionByte = new byte[1];
            // read(byte[]) returns the number of bytes read, or -1 at end of file, so a result
            // below 1 means the file is empty.
            if(fs.read(versionByte)<1) return false;
            version=versionByte[0];
            if(version>SAVE_VERSION_NUMBER_GAME) return false;        // saved by a newer version than we understand
            fs.read(intBytes);
            m_playerType[0]=byteArrayToInt(intBytes);
            fs.read(intBytes);
            m_playerType[1]=byteArrayToInt(intBytes);
            fs.read(intBytes);
            m_playerType[2]=byteArrayToInt(intBytes);
            fs.read(intBytes);
            m_playerType[3]=byteArrayToInt(intBytes);
            fs.read(intBytes);
            m_AIStrength[0]=byteArrayToInt(intBytes);
            fs.read(intBytes);
            m_AIStrength[1]=byteArrayToInt(intBytes);
            fs.read(intBytes);
            m_AIStrength[2]=byteArrayToInt(intBytes);
            fs.read(intBytes);
            m_AIStrength[3]=byteArrayToInt(intBytes);
            fs.read(intBytes);
            m_AIStyle[0]=byteArrayToInt(intBytes);
            fs.read(intBytes);
            m_AIStyle[1]=byteArrayToInt(intBytes);
            fs.read(intBytes);
            m_AIStyle[2]=byteArrayToInt(intBytes);
            fs.read(intBytes);
            m_AIStyle[3]=byteArrayToInt(intBytes);
            fs.read(intBytes);
            m_blindBidOptionPassed=byteArrayToInt(intBytes);
            fs.read(intBytes);
            m_rules=byteArrayToInt(intBytes);
            fs.read(intBytes);
            m_seed=byteArrayToInt(intBytes);
            // A file cut short within these fields leaves this last read short too.
            if(fs.read(intBytes)<4) return false;

            // A count of zero or below skips the move read and replays nothing.
            numMoves=byteArrayToInt(intBytes);
            if(numMoves>0) {
                // One read fills as much of the buffer as the file holds. Getting fewer than four
                // bytes per move means the list was cut short; for example, 10 moves need at least
                // 40 bytes.
                if(fs.read(mMoveHistory)<4*numMoves) return false;
            }
            // Restarts the engine with the seed and m_rules just read, then feeds every saved move
            // back through eng_playUserMove in its saved order.
            setUpNewGame(m_seed);
            for(int z=0;z<numMoves;z++) {
                // Reads back the same 4*z offsets that SaveCurrentGame wrote.
                mMoveData[0]=mMoveHistory[4*z];
                mMoveData[1]=mMoveHistory[4*z+1];
                mMoveData[2]=mMoveHistory[4*z+2];
                mMoveData[3]=mMoveHistory[4*z+3];
                mMoveData[4]=mMoveHistory[4*z+4];
                eng_playUserMove(mMoveData);
            }
            // refreshBoardState is not called here, so the screen changes only on the next
            // refresh.
            mPieceSelected = false;

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Returns eng_testGameState unchanged on both paths.
     */
    public int getGameOverState() {
        int state = eng_testGameState();
        if(state != EGameContinues) return state;

        return EGameContinues;
    }

    @Override
    public boolean isGameOver() {
        // Any state other than EGameContinues counts as over, including EGameInvalid.
        if(eng_testGameState()==EGameContinues) return false;
        return true;
    }

    public boolean isDemo() {
        // A demo means seats 0 and 1 are both CPU. setUpNewMatch makes all four seats CPU when
        // userSeat is -1, which gives this.
        return(m_playerType[0]==PLAYER_CPU && m_playerType[1]==PLAYER_CPU);
    }

    public boolean inGameOverPausedState() {
        // True only once the game has ended on an active, unlocked, non-demo board.
        if(!isGameOver() || m_boardLocked || m_inactiveBoard) return false;
        if(isDemo()) return false;
        return true;
    }

    public boolean isHumanPlayer(int id) {
        // Any seat type other than PLAYER_CPU counts as human.
        return m_playerType[id]!= PLAYER_CPU;
    }

    public boolean isBoardInactive() {
        return m_inactiveBoard;
    }

    public boolean isBoardLocked() {
        return m_boardLocked;
    }

    public boolean isAIMove() {
        // Tells whether the next step runs without the player. In a demo every step does. Trick
        // resolution waits for a tap only when tap-to-clear-trick is on. Dealing, taking passed
        // cards and hand scoring always run by themselves. Otherwise the answer depends on the
        // current seat's type.
        if(isDemo()) return true;
        if(eng_getGameStage()==EStageResolveTrickScore) {
            if(m_tapToClearTrick) return false;
            else
                return true;
        }
        if(eng_getGameStage()==EStageShuffleAndDealHand || eng_getGameStage()==EStageResolveHandScore) return true;
        if(eng_getGameStage()==EStageTakePassedCards) return true;
        return(m_playerType[eng_getCurrentPlayer()]==PLAYER_CPU);
    }

    public boolean isHumanMove() {
        // A human turn is any step that is not automatic while the game goes on. This includes a
        // finished trick that waits for a tap.
        return(!isGameOver() && !isAIMove());
    }

    public boolean isSinglePlayerGame() {
        return(m_playerType[0] + m_playerType[1] == 1 );
    }

    public boolean isTwoPlayerGame() {
        return(m_playerType[0] + m_playerType[1] == 0 );
    }

    /**
     * Hints are offered only for a human decision in the play stage or the pass stage.
     */
    public boolean isMoveValidForHint() {
        if(isDemo()) return false;
        if(isAIMove()) return false;
        int stage=eng_getGameStage();
        if(!(stage==EStagePlayCard || stage==EStageChoosePassCards)) return false;
        return true;
    }

    public boolean isMatchOver() {
        return(isGameOver());
    }

    public boolean lastMoveWasAHint() {
        // True when the last animation kind set was a hint; findAIMove sets it when a hint is
        // asked for.
        return m_animateMoveType==ANIMATION_TYPE_HINT;
    }

    public boolean userLostVsAI() {
        if(isSinglePlayerGame()) {
            int state = eng_testGameState();
            // Only in single-player games with the human at seat 0. Any state other than a seat-0
            // win or a draw counts as a loss.
            if(m_playerType[0]==PLAYER_HUMAN && state!=EGamePlayer0Win && state!= EGameDraw) return true;
        }
        return false;
    }

    public boolean userWonVsAI() {
        if(isSinglePlayerGame()) {
            int state = eng_testGameState();
            if(m_playerType[0]==PLAYER_HUMAN && state==EGamePlayer0Win) return true;
        }
        return false;
    }

    public boolean userDrawVsAI() {
        if(isSinglePlayerGame()) {
            int state = eng_testGameState();
            return state == EGameDraw;
        }
        return false;
    }

    public int getWinner() {
        // Maps state codes to seats. Example: EGamePlayer2Win (4) gives seat 2 and EGameDraw gives
        // 4, while continuing or invalid play gives -1.
        int state = eng_testGameState();
        if(state == EGameContinues) return -1;
        if(state == EGamePlayer0Win) return 0;
        if(state == EGamePlayer1Win) return 1;
        if(state == EGamePlayer2Win) return 2;
        if(state == EGamePlayer3Win) return 3;
        if(state == EGameDraw) return 4;
        return -1;
    }

    public boolean isAIThinking() {
        return m_aiThinking;
    }
    public void setTextView(TextView textView) {
    }

    public boolean isHintThinkingInProgress() {
        // True while a hint search runs during the human's turn. selectPieceFromPointer abandons
        // such a search as soon as the player touches the board.
        return(m_aiThinking && isHumanMove() && m_animateMoveType==ANIMATION_TYPE_HINT);
    }

    //==============================================================================================================
    // do any resource clean up operations when view needs no longer

    @Override
    public void cleanUpGridBaseView() {
        // The stop and abandon flags are set before the thread is interrupted, and the field is
        // cleared first, so a later cleanup call skips this block.
        clearAllDraggingAndAnimation();
        handlerCleanUp();
        clearAllBitmaps();
        if(m_currentAIThread !=null) {
            m_abandonSearch = true;
            forceAIStop();
            Thread oldThread= m_currentAIThread;
            m_currentAIThread =null;
            oldThread.interrupt();
            m_aiThinking = false;
        }
        // Removes pending messages with the plain codes 0 to 3 and the hearts codes, so nothing
        // queued earlier reaches the activity after teardown.
        if(mActivityHandler!=null) {
            mActivityHandler.removeMessages(0);
            mActivityHandler.removeMessages(1);
            mActivityHandler.removeMessages(2);
            mActivityHandler.removeMessages(3);
            mActivityHandler.removeMessages(MESSAGE_HEARTS_GAME_OVER);
            mActivityHandler.removeMessages(MESSAGE_HEARTS_MATCH_OVER);
            mActivityHandler.removeMessages(MESSAGE_HEARTS_PIECE_SFX);
            mActivityHandler.removeMessages(MESSAGE_HEARTS_READY_FOR_ACTION);
            mActivityHandler.removeMessages(MESSAGE_HEARTS_AI_MOVE_FOUND);
            mActivityHandler.removeMessages(MESSAGE_HEARTS_SWISH_SFX);
        }
        // The abandon flag set above, and the null check of mActivityHandler, keep a finishing
        // search silent.
        mActivityHandler = null;
        // Drops the button references. updateUndoAndMenuButtons checks them for null, so later
        // calls leave the buttons alone.
        m_undoButton = null;
        m_menuButton = null;
        m_passButton = null;
    }

    public void abandonAISearch() {
        // Ends a search without a result. The worker sees the flag between engine steps, skips
        // MESSAGE_HEARTS_AI_MOVE_FOUND, and then clears the flag. The thinking animation is hidden
        // here at once instead of waiting for playAIMove.
        m_abandonSearch = true;

        // also stop and hide the thinking animation
        if(m_thinkingAnim!=null) {
            AnimationDrawable frameAnimation = (AnimationDrawable) m_thinkingAnim.getDrawable();
            if (frameAnimation != null) {
                frameAnimation.stop();
                m_thinkingAnim.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void forceAIStop() {
        // Ends the search early. Unlike abandonAISearch, the worker still posts
        // MESSAGE_HEARTS_AI_MOVE_FOUND when it exits.
        m_aiForceStop = true;
    }

    //==============================================================================================================
    // called by parent class when touch occurs on board

    @Override
    public int gameSpecificDragFunction(short x, short y) {
        // While a finger moves over the hand during the human's play or pass turn, the card under
        // it becomes mHighlightedID, and refreshBoardState raises it. Returns 0 while input is
        // blocked and 1 otherwise.
        int stage;

        if(isGameOver() || m_boardLocked || m_inactiveBoard) return 0;

        stage = eng_getGameStage();
        if(stage==EStagePlayCard || stage==EStageChoosePassCards) {
            if(isHumanMove()) {
                // With ignoreImmediate false, the current card is kept while the finger stays over
                // its visible strip, so small movements do not jump to a neighbouring card.
                GridSquareBase cardSq = selectCard(x,y,false);
                if(cardSq!=null) {
                    mHighlightedID = cardSq.id;
                    refreshBoardState(false);
                }
            }
        }
        return 1;
    }

    @Override
    public int gameSpecificFinishDrag(short x, short y) {
        // On release: in the play stage without tap-to-play, the card is played if it is legal;
        // otherwise the reason is worked out and reported. In the pass stage, the card is added to
        // or removed from the three pass slots. Always returns 0.
        int stage;

        if(isGameOver() || m_boardLocked || m_inactiveBoard) return 0;

        stage = eng_getGameStage();

        if(stage==EStagePlayCard || stage==EStageChoosePassCards) {
            if(isHumanMove()) {
                GridSquareBase cardSq = selectCard(x,y,false);
                if(cardSq!=null) {
                    if (!m_tapToPlay) {
                        if(stage==EStagePlayCard) {
                            mHighlightedID = cardSq.id;

                            // A card is legal only if some EMovePlayCard move names its code. The
                            // loop also notes whether any legal move carries code 34, the two of
                            // clubs, for the reason checks below.
                            m_currentLegalMoveCount = eng_generateLegalMoves();
                            boolean twoCPresent = false;
                            for (int i = 0; i < m_currentLegalMoveCount; i++) {

                                m_animateMoveInfo = eng_getMoveData(i);
                                if(m_animateMoveInfo[1]==34)
                                    twoCPresent = true;
                                if (m_animateMoveInfo[0] == EMovePlayCard && m_animateMoveInfo[1] == cardSq.floaterTypeID) {
                                    // Starts the flight from the hand to square 100, the bottom
                                    // seat's table spot. The engine applies the move later, in the
                                    // follow-up step.
                                    setupCardMoveAnim(false, mHighlightedID, 100);
                                    return 1;
                                }
                            }
                            // no legal move found - work out why

                            int tableCards[] = eng_getTableCards();
                            // A count of 0 here means this card would lead the trick.
                            int cardsLeftOnTable = 0;
                            for(int n=0;n<4;n++) {
                                if(tableCards[n]>0) cardsLeftOnTable++;
                            }
                            // 13 cards still in seat 0's hand means the first trick is still being
                            // played.
                            int handCards[] = eng_getHandCards(0);
                            int cardsLeftInHand = 0;
                            for(int n=0;n<13;n++) {
                                if(handCards[n]>0) cardsLeftInHand++;
                            }

                            // The checks run in order and the first match wins. If none matches,
                            // mIllegalMoveType stays 0 and the message is still sent. Example:
                            // leading the five of hearts (code 5, suit 5/16 = 0) on an empty table
                            // before hearts are broken gives 1.
                            mIllegalMoveType=0;
                            if(eng_getHeartsBroken()==0 && cardSq.floaterTypeID/16 == K_Hearts && cardsLeftOnTable==0) {
                                // hearts cannot be led until broken
                                mIllegalMoveType = 1;
                            } else
                            if(cardsLeftOnTable==0 && twoCPresent) {
                                // two of clubs must be first card
                                mIllegalMoveType = 2;
                            } else
                            if((cardSq.floaterTypeID/16 == K_Hearts || (cardSq.floaterTypeID) == 60) && cardsLeftInHand==13) {
                                // no hearts or queen of spades on the first trick
                                mIllegalMoveType = 3;
                            }
                            // mIllegalMoveType is set before this send, so it already holds the
                            // reason when the message arrives.
                            mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_HEARTS_ILLEGAL_MOVE));
                            mHighlightedID = -1;
                            refreshBoardState(false);
                        }
                    }
                }
                // The pass stage adds or removes the released card. A new card takes the first
                // free slot, or replaces the last-filled slot when all three are taken. A chosen
                // card is removed, and the remaining ones move left.
                if(stage==EStageChoosePassCards) {
                    boolean success = false;
                    if(cardSq!=null) {
                        if(!(mPassCardSelections[0] == cardSq.id || mPassCardSelections[1]==cardSq.id || mPassCardSelections[2]==cardSq.id) ) {
                            for(int i=0;i<3;i++) {
                                if(mPassCardSelections[i]==-1) {
                                    success = true;
                                    mPassCardSelections[i] = cardSq.id;
                                    mPassCardSelectionIndex = ((short)i);
                                    break;
                                }
                            }
                            // All three slots are full, so the slot named by
                            // mPassCardSelectionIndex is overwritten. Example: slots [4, 7, 9]
                            // with index 2 and a tap on card 11 give [4, 7, 11].
                            if(!success) {
                                mPassCardSelections[mPassCardSelectionIndex] = cardSq.id;
                            }
                        } else {
                            // unselect card
                            for(int i=0;i<3;i++) {
                                if(mPassCardSelections[i]==cardSq.id) {
                                    mPassCardSelections[i]=-1;
                                }
                            }
                            // Compaction moves the gap to the right, so filled slots stay at the
                            // front and the index ends on the last filled slot. Example: removing
                            // 7 from [4, 7, 9] gives [4, 9, -1] with index 2, and removing 4 gives
                            // [7, 9, -1] with index 2.
                            mPassCardSelectionIndex = 2;
                            for(int i=0;i<2;i++) {
                                if(mPassCardSelections[i]==-1) {
                                    mPassCardSelections[i]=mPassCardSelections[i+1];
                                    mPassCardSelections[i+1]=-1;
                                    mPassCardSelectionIndex = (short)(i+1);
                                }
                            }
                        }
                    }
                    // Clears the press highlight, so only the chosen pass cards stay raised.
                    mHighlightedID = -1;
                    refreshBoardState(false);
                }
            }
        }

        return 0;
    }

    //==============================================================================================================
    // sets up the next animation step for the current move; returns false when there is nothing more to animate

    @Override
    public boolean gameSpecificGetNextAnimation() {

        // Follow-up for receiving passed cards, run once per move. The cards listed in
        // mReceivedCards, which playAIMove filled, animate against the passing seat's off-screen
        // square while showing their backs.
        if(m_animateMoveInfo[0]==EMoveTakePassedCards) {
            if(m_animateHandResetDone) return false;

            clearAllDraggingAndAnimation();
            refreshBoardState(false);

            // bring the three received cards in from the passing player
            int passMode = eng_getPassMode();
            int pass_from;

            // The sender lies opposite the pass direction: on a pass to the left, cards arrive
            // from 203, the square right of the table.
            if(passMode==EPassToLeft) pass_from = 203;
            else if(passMode==EPassToRight) pass_from = 201;
            else pass_from = 202;

            GridSquareBase source = getSquare(pass_from);
            for(int z=0;z<13;z++) {
                if(m_cardShortcuts[z].floaterTypeID == mReceivedCards[0]
                || m_cardShortcuts[z].floaterTypeID == mReceivedCards[1]
                || m_cardShortcuts[z].floaterTypeID == mReceivedCards[2]) {
                    setBeingAnimated_FromToXY_Reverse(m_cardShortcuts[z].id, source.posX,source.posY);
                    // turn source squares into card backs
                    loadFloaterImage(m_cardShortcuts[z].id, cardBacks[m_pieceType], (short)-1, Bitmap.Config.ARGB_8888);
                    loadExtraImage(m_cardShortcuts[z].id, -1, Bitmap.Config.RGB_565);
                }
            }
            m_animateMoveType = ANIMATION_TYPE_STANDARD;
            setupAnimation_Multi(m_fastAnimation?15:30,10);
            // sfx to indicate move
            mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_HEARTS_SWISH_SFX));

            m_animateHandResetDone = true;
            return true;        // only one animation will ever happen in this state so return false next call
        }

        // Follow-up to the pass-off flight started by playPassMove, when element 4 (the passing
        // seat) is 0. It blanks the three passed squares, applies the pass in the engine, and
        // slides the rest of the hand into its new places. The engine move happens here, not in
        // gameSpecificMakeMove.
        if(m_animateMoveInfo[0]==EMoveChoosePassCards && m_animateMoveInfo[4]==0) {
            if(m_animateHandResetDone) return false;

            // remove the three chosen cards from the hand
            for(int z=0;z<13;z++) {
                if(m_cardShortcuts[z].floaterTypeID == m_animateMoveInfo[1] || m_cardShortcuts[z].floaterTypeID == m_animateMoveInfo[2] || m_cardShortcuts[z].floaterTypeID == m_animateMoveInfo[3]) {
                    // turn source square into a null
                    loadFloaterImage(z, -1, (short)-1, Bitmap.Config.ARGB_8888);
                    loadExtraImage(z, -1, Bitmap.Config.RGB_565);
                }
            }
            eng_playUserMove(m_animateMoveInfo);
            int handCards[]=getOrderedHand(0);
            getHandPositions(handCards);
            clearAllDraggingAndAnimation();
            // Each remaining card is matched by code to its current square and animated to the x
            // slot of its rank in the sorted hand. A -1 ends the hand.
            for(int q=0;q<13;q++) {
                if(handCards[q]==-1) break;
                int w;
                for(w=0;w<13;w++) {
                    if(m_cardShortcuts[w].floaterTypeID==handCards[q]) break;
                }
                if(w<13 && q<13) {
                    setBeingAnimated_FromToXY(m_cardShortcuts[w].id, m_cardPositionsX[q], m_cardPositionY);
                }
            }
            m_animateMoveType = ANIMATION_TYPE_STANDARD;
            setupAnimation_Multi(m_fastAnimation?10:20,10);

            m_animateHandResetDone = true;
            return true;
        }


        // Follow-up once a card from the hand has reached table square 100, when element 4 is 0.
        // It blanks the hand square, gives square 100 the card's backdrop and face, applies the
        // move in the engine, and closes the gap in the hand.
        if(m_animateMoveInfo[0]==EMovePlayCard && m_animateMoveInfo[4]==0) {
            if(m_animateHandResetDone) return false;

            // remove the played card from the hand
            for(int z=0;z<13;z++) {
                if(m_cardShortcuts[z].floaterTypeID == m_animateMoveInfo[1]) {
                    // turn source square into a null
                    loadFloaterImage(z, -1, (short)-1, Bitmap.Config.ARGB_8888);
                    loadExtraImage(z, -1, Bitmap.Config.RGB_565);
                    break;
                }
            }
            int cardSet[]=cards[m_pieceType];
            loadFloaterImage(100, cardBackdrops[m_pieceType], (short)m_animateMoveInfo[1], Bitmap.Config.ARGB_8888);
            loadExtraImage(100, cardSet[m_animateMoveInfo[1]], Bitmap.Config.RGB_565);

            eng_playUserMove(m_animateMoveInfo);
            int handCards[]=getOrderedHand(0);
            getHandPositions(handCards);

            clearAllDraggingAndAnimation();
            for(int q=0;q<13;q++) {
                if(handCards[q]==-1) break;
                int w;
                for(w=0;w<13;w++) {
                    if(m_cardShortcuts[w].floaterTypeID==handCards[q]) break;
                }
                if(w<13 && q<13) {
                    setBeingAnimated_FromToXY(m_cardShortcuts[w].id, m_cardPositionsX[q], m_cardPositionY);
                }
            }


            m_animateMoveType = ANIMATION_TYPE_STANDARD;
            setupAnimation_Multi(m_fastAnimation?10:20,10);

            m_animateHandResetDone = true;
            return true;
        }


        // Follow-up for any other played card while tricks clear by themselves. The card is drawn
        // on table square 100 plus eng_getCurrentPlayer(), and a hold animation follows.
        if(m_animateMoveInfo[0]==EMovePlayCard && !m_tapToClearTrick) {
            if(m_animateHandResetDone) return false;

            // now cards on table
            int tableCards[]=eng_getTableCards();
            int cardsLeftOnTable = 0;
            for(int n=0;n<4;n++) {
                if(tableCards[n]>0) cardsLeftOnTable++;
            }
            int cardSet[]=cards[m_pieceType];
            int tableSquare = 100 + eng_getCurrentPlayer();
            loadFloaterImage(tableSquare, cardBackdrops[m_pieceType], (short)m_animateMoveInfo[1], Bitmap.Config.ARGB_8888);
            loadExtraImage(tableSquare, cardSet[m_animateMoveInfo[1]], Bitmap.Config.RGB_565);
            m_animateMoveType = ANIMATION_TYPE_STANDARD;
            // Animating from square 100 to itself moves nothing and only holds the board: 30
            // frames when eng_getTableCards shows three cards down, 5 frames otherwise.
            setupAnimation_Auto(100,100,0.0f,0.0f,cardsLeftOnTable==3?30:5,10);
            m_animateHandResetDone = true;
            return true;
        }

        // Any other move type, or a second call for the same move, ends the animation sequence.
        return false;
    }


    //==============================================================================================================
    // some games can make lots of single piece moves in one animated step
    // need to refresh board state here after move completed

    @Override
    public boolean gameSpecificMakeMove(boolean isHint) {
        // Commits the move that was animated. The highlight and pass slots are cleared first, so
        // no old selection survives the move. Moves the engine already took during a follow-up
        // step only cause a redraw; all other moves go through eng_playUserMove at the end.
        mHighlightedID = -1;
        mPassCardSelectionIndex = 0;
        mPassCardSelections[0] = -1;
        mPassCardSelections[1] = -1;
        mPassCardSelections[2] = -1;

        // A new deal clears the blind-bid flag, which is also written to and read from saves.
        if(m_animateMoveInfo[0]==EMoveShuffleAndDealHand) {
            m_blindBidOptionPassed = 0;
        }
        if(m_animateMoveInfo[0]==-1) {
            return false;
        }

        // Tricks are scored in the engine by playAIMove or selectPieceFromPointer before the sweep
        // animation, so only a redraw is needed here.
        if(m_animateMoveInfo[0]==EMoveResolveTrickScore) {
            refreshBoardState(false);
            return true;
        }


        // The redraw happens only once the follow-up step has applied the move; before that, the
        // engine still holds the old position.
        if(((m_animateMoveInfo[0]==EMoveChoosePassCards || m_animateMoveInfo[0]==EMovePlayCard) && m_animateMoveInfo[4]==0)) {

            if(m_animateHandResetDone) refreshBoardState(false);
            return true;
        }

        if(m_animateMoveInfo[0]==EMoveTakePassedCards) {

            if(m_animateHandResetDone) refreshBoardState(false);
            return true;
        }

        // Until the hold step has run, this returns without playing. Once it has run, the move
        // falls through to eng_playUserMove below.
        if(m_animateMoveInfo[0]==EMovePlayCard && !m_tapToClearTrick && !m_animateHandResetDone) {
            return true;
        }

        // A false result from the engine means the move was refused, and false is returned.
        if(eng_playUserMove(m_animateMoveInfo)) {
            if (isGameOver()) {
                updateScoresAndStats();
                // delay so we see final move played
                mActivityHandler.sendMessageDelayed(mActivityHandler.obtainMessage(MESSAGE_HEARTS_GAME_OVER),1000);
            }

            refreshBoardState(false);
         return true;
        }
        return false;
    }

    @Override
    public int getMaxBitmaps() {
        return 100;
    }

    @Override
    public boolean getRenderHighlights() {
        return true;
    }

    @Override
    public boolean getRenderHighlightsOnAnim() {
        return false;
    }

    @Override
    public boolean getRenderHighlightsLast() {
        return true;
    }

    /**
     * Because highlights are always drawn, any square with a highlight image shows it whatever
     * mHighlightedID is. This is how the grey overlay on illegal cards appears.
     */
    @Override
    public boolean getRenderHighlightsAlways() {
        return true;
    }

    @Override
    public boolean getIgnoreSelectedPieceForHighlights() {
        return true;
    }

    //==============================================================================================================
    // check state for being legally able to grab a piece

    @Override
    public boolean gameSpecificIsLegalDragTarget(int mFrom) {
        // Any square may be grabbed; the card rules are checked only when a move is attempted.
        return true;
    }

    //==============================================================================================================
    // called when entire game field has been resized
    public short m_cardPositionY;
    public short m_selectedCardJump;
    public short[] currentPositions = new short[8];
    public final short shifts[] = { 1, 11, 10, 9, -1,-11,-10,-9 };

    public short m_cardSizeX = 0;
    public short m_cardSizeY = 0;
    public final float KCardAspectRatio = 0.72f;     // Xsize/Ysize of card image
    // one card short cuts
    public short m_cardPositionsX[] = new short[13];
    public GridSquareBase[] m_cardShortcuts = new GridSquareBase[13];
    public GridSquareBase[] m_tableShortcuts = new GridSquareBase[4];

    /**
     * Extra lift for the hand row: a quarter of the gap between the bottom seat's table card and
     * the hand, computed on resize.
     */
    public short m_cardPosYBonusForPaid;

    @Override
    public void postRefreshGridPositionsSpecific(int width, int height) {
        getSquare(0);
        // Cards start at a height of control height / 4.5, with the width from the 0.72 aspect
        // ratio. Example: a 480x800 control gives 177 high and 127 wide. (480-127)/12 = 29 is
        // below 127/3.5 = 36, so the width rule takes over: 480/4.2 = 114 wide and 114/0.72 = 158
        // high.
        m_cardSizeY = (short)((mControlHeight)/(4.5f));
        m_cardSizeX = (short)(m_cardSizeY*KCardAspectRatio);

        if((mControlWidth - m_cardSizeX)/12<m_cardSizeX/3.5f) {
            // too little of each card would show across the width, so size cards from the width instead
            m_cardSizeX = (short)((mControlWidth)/(4.2f));
            m_cardSizeY = (short)(m_cardSizeX/KCardAspectRatio);
        }

        // Demo boards size cards from height / 4.0 alone, overriding both rules above.
        if(isDemo()) {
            m_cardSizeY = (short)((mControlHeight)/(4.0f));
            m_cardSizeX = (short)(m_cardSizeY*KCardAspectRatio);
          }

        // recalc shadow sizes for new card sizes
        m_shadowShift = (short)(m_cardSizeX / 10);
        short contractX = (short)(m_cardSizeX * 98/108);            // inner face image area within the card backdrop
        short contractY = (short)(m_cardSizeY * 136/150);
        // Half of the margin goes to each side, so the face sits centred on its backdrop. Example:
        // a 114-wide card has a 103-wide face and a shift of 5.
        short contractShiftX = (short)((m_cardSizeX-contractX)/2);
        short contractShiftY = (short)((m_cardSizeY-contractY)/2);

        // A raised card moves up by a third of its height.
        m_selectedCardJump = (short)(m_cardSizeY/3);

        // Hand squares 0 to 12 get the card size and face inset here. Their positions are set on
        // each refresh from getHandPositions.
        for(int z=0;z<13;z++) {
            m_cardShortcuts[z]=getSquare(z);

            m_cardShortcuts[z].sizeX = m_cardSizeX;
            m_cardShortcuts[z].sizeY = m_cardSizeY;

            m_cardShortcuts[z].extraSizeX = contractX;
            m_cardShortcuts[z].extraSizeY = contractY;
            m_cardShortcuts[z].extraShiftX = contractShiftX;
            m_cardShortcuts[z].extraShiftY = contractShiftY;
        }

        // cards played to the table, one per player around the centre
        for(int z=100;z<104;z++) {
            // Each table card starts centred, then moves half a card toward its seat: 100 down,
            // 101 left, 102 up and 103 right.
            m_tableShortcuts[z-100]=getSquare(z);

            m_tableShortcuts[z-100].sizeX = m_cardSizeX;
            m_tableShortcuts[z-100].sizeY = m_cardSizeY;

            m_tableShortcuts[z-100].extraSizeX = contractX;
            m_tableShortcuts[z-100].extraSizeY = contractY;
            m_tableShortcuts[z-100].extraShiftX = contractShiftX;
            m_tableShortcuts[z-100].extraShiftY = contractShiftY;

            m_tableShortcuts[z-100].posY = (short)(height/2 - m_cardSizeY/2);
            m_tableShortcuts[z-100].posX = (short)(width/2 - m_cardSizeX/2);

            if(z==100) m_tableShortcuts[z-100].posY += (short)(m_cardSizeY/2);
            else if(z==101) m_tableShortcuts[z-100].posX -= (short)(m_cardSizeX/2);
            else if(z==102) m_tableShortcuts[z-100].posY -= (short)(m_cardSizeY/2);
            else if(z==103) m_tableShortcuts[z-100].posX += (short)(m_cardSizeX/2);

            // Demo boards lift the table by a fifth of a card height.
            if(isDemo()) { m_tableShortcuts[z-100].posY -= m_cardSizeY/5; }
            if(z==100) {
                // Computed from square 100 once its position is final. Example: with 800 as both
                // heights and a 158-high card, square 100 sits at 800/2 - 79 + 79 = 400, giving
                // (800 - 158 - 558)/4 = 21.
                m_cardPosYBonusForPaid = (short)((mControlHeight - m_cardSizeY - (m_tableShortcuts[z-100].posY + m_cardSizeY))/4);
            }
        }

        // off-screen positions for each player, used as animation sources and targets
        for(int z=200;z<204;z++) {
            GridSquareBase sq=getSquare(z);

            sq.sizeX = m_cardSizeX;
            sq.sizeY = m_cardSizeY;

            sq.extraSizeX = contractX;
            sq.extraSizeY = contractY;
            sq.extraShiftX = contractShiftX;
            sq.extraShiftY = contractShiftY;

            sq.posY = (short)(height/2 - m_cardSizeY/2);
            sq.posX = (short)(width/2 - m_cardSizeX/2);

            // Each off-screen square sits half a control plus half a card from the centre, which
            // puts it just beyond the edge on its side: 200 below, 201 left, 202 above and 203
            // right. Flights start and end here.
            if(z==200) sq.posY += (short)(mControlHeight/2 + m_cardSizeY/2);
            else if(z==201) sq.posX -= (short)(mControlWidth/2 + m_cardSizeX/2);
            else if(z==202) sq.posY -= (short)(mControlHeight/2 + m_cardSizeY/2);
            else if(z==203) sq.posX += (short)(mControlWidth/2 + m_cardSizeX/2);

            if(isDemo()) { sq.posY -= m_cardSizeY/5; }
        }

    }

    /**
     * Rebuilds the grid from the layout tables. When asked, it also recomputes positions and
     * redraws.
     */
    public boolean reInitViewMidGame(boolean option, boolean refreshPositions) {
        defineGrid(basicBoardIDs,basicBoardEstateX,basicBoardEstateY);
        if(refreshPositions) {
            refreshGridPositions(mControlWidth, mControlHeight);
            refreshBoardState(false);
        }
        return true;
    }

    /**
     * A userSeat of -1 makes all four seats CPU, giving a demo. Any other value puts the human at
     * seat 0.
     */
    public void setUpNewMatch(int userSeat, int[] AIStrength, int[] AIStyle, int pointDifference,int highlightUndecided, int rules) {
        if(userSeat==-1) {
            m_playerType[0]=PLAYER_CPU;
            m_playerType[1]=PLAYER_CPU;
            m_playerType[2]=PLAYER_CPU;
            m_playerType[3]=PLAYER_CPU;
        } else {
            m_playerType[0]=PLAYER_HUMAN;
            m_playerType[1]=PLAYER_CPU;
            m_playerType[2]=PLAYER_CPU;
            m_playerType[3]=PLAYER_CPU;
        }
        m_AIStrength = AIStrength;
        m_AIStyle = AIStyle;

        // Packs rules into one int: rules*1000 + pointDifference + highlightUndecided. initView's
        // call gives 2*1000 + 100 + 0 = 2100.
        m_rules = rules*1000 + pointDifference + highlightUndecided;
        // Elapsed real time is cut to an int for the seed, and the first game of the match starts
        // from it.
        m_seed = (int)SystemClock.elapsedRealtime();

        setUpNewGame(m_seed);
    }

    public void setUpNewGame(int seed) {        // used for restoring a save as well as start of a new match
        // The engine restarts from seed and m_rules, so m_rules must be set before this call. UI
        // selection state is reset afterwards.
        eng_initNewGame(seed, m_rules);

        m_hintSquare1=-1;
        m_hintSquare2=-1;
        mHighlightedID = -1;
        mPieceSelected = false;
        m_selectorX = 4;
        m_selectorY = 4;

    }

    @Override
    public void onSizeChangedSpecific(int w, int h) {
        // Demo and inactive boards never take focus, so keys cannot drive them.
        if(isDemo() || m_inactiveBoard) this.setFocusable(false);
    }

    /**
     * Must run before anything else uses the engine. It wires up the handler and widgets, loads
     * the native library, allocates the 15000-byte move buffer and defines the grid. It then
     * starts a match with the human at seat 0, AI strength 15 and style 0 for every seat, point
     * difference 100 and rules 2. The board stays locked until unlockBoard is called.
     */
    public boolean initView(Handler activityHandler,
                            Button undo,
                            Button pass,
                            Button menu,
                            ImageView thinkingAnim,
                            ImageView arrows[],
                            LinearLayout playerLayouts[],
                            TextView names[],
                            TextView tricks[],
                            TextView scores[],
                            LinearLayout passLayout,
                            LinearLayout twoOfClubsLayout,
                            boolean showLegalMoves,
                            boolean tapToPlay,
                            boolean tapToClearTrick,
                            boolean inactiveBoard,
                            int boardType,
                            int pieceType,
                            boolean fastAnim) {
        InitGridBaseView(activityHandler);

        // Loaded here, before setUpNewMatch below makes the first native call.
        System.loadLibrary("hearts-engine");

        mMoveHistory = new byte[15000];

        m_boardLocked = true;

        m_menuButton = menu;
        m_undoButton = undo;
        m_passButton = pass;
        m_arrowImages = arrows;
        m_playerLayouts = playerLayouts;
        m_tricks = tricks;
        m_scores = scores;
        m_passLayout = passLayout;
        m_twoOfClubsLayout = twoOfClubsLayout;

        m_tapToPlay = tapToPlay;
        m_tapToClearTrick = tapToClearTrick;
        m_showLegalMoves = showLegalMoves;
        m_fastAnimation = fastAnim;
        m_thinkingAnim = thinkingAnim;

        m_inactiveBoard = inactiveBoard;

        m_boardType = boardType;
        m_pieceType = pieceType;

        m_names = names;

        defineGrid(basicBoardIDs,basicBoardEstateX,basicBoardEstateY);

        mViewInitialised = true;

        mKeepSelectionAfterPointerPress = true;      // piece selected after pointer/finger release
        mTouchBooleanOnConsume = false;
        mTopLevelDealsWithEndAnimation = true;

        mPassCardSelections[0] = -1;
        mPassCardSelections[1] = -1;
        mPassCardSelections[2] = -1;

        // These writes go into the arrays the constructor made. setUpNewMatch keeps those same
        // arrays, because they are passed back to it.
        m_AIStrength[0] = 15;
        m_AIStrength[1] = 15;
        m_AIStrength[2] = 15;
        m_AIStrength[3] = 15;
        m_AIStyle[0] = 0;
        m_AIStyle[1] = 0;
        m_AIStyle[2] = 0;
        m_AIStyle[3] = 0;
        setUpNewMatch(PLAYER_HUMAN,m_AIStrength,m_AIStyle, 100,0,2);

        return true;
    }

    /**
     * Spreads the cards up to the first -1 and centres the row. n cards side by side need n card
     * widths; when that is more than the control width, the cards overlap so the row fits exactly.
     * Example: width 1000, card width 100 and 5 cards give a step of 100 and a margin of 250, so x
     * = 250 to 650. With 13 cards the row is capped at 1000, the step is (1000-100)/12 = 75, and x
     * runs from 0 to 900. A single card is centred, and unused slots stay 0.
     */
    public short[] getHandPositions(int[] handCards) {
        int n,p;
        int positions;
        n=0;
        p=0;

        for(int i=0;i<13;i++) m_cardPositionsX[i]=0;
        for(int q=0;q<13;q++) {
            if(handCards[q]==-1) break;
            n++;
        }

        if(n>0) {
            positions = n * m_cardSizeX;
            if (positions>mControlWidth) positions = mControlWidth;
            int cardOverlapShift = m_cardSizeX;
            int howMuchLeftAtEndPlusOneCard = mControlWidth-cardOverlapShift;
            int destP;
            if (n > 1) {
                cardOverlapShift = (positions - m_cardSizeX) / (n - 1);
                howMuchLeftAtEndPlusOneCard = mControlWidth - (((n - 1) * cardOverlapShift) + m_cardSizeX);
            }
            p = 0;
            for (int q = 0; q < n; q++) {
                destP = p + (howMuchLeftAtEndPlusOneCard / 2);
                p += cardOverlapShift;
                m_cardPositionsX[q] = (short) destP;
            }
        }

        // The hand row sits at the bottom of the view, raised by m_cardPosYBonusForPaid.
        m_cardPositionY = (short)(mControlHeight - m_cardSizeY - m_cardPosYBonusForPaid);
        return m_cardPositionsX;
    }

    @Override
    public void refreshBoardState(boolean animateDrawAll) {

        clearGridSquareTempData();

        // Legal moves are regenerated first, so eng_getMoveData indices match the current position
        // for the grey-out check below.
        m_currentLegalMoveCount = eng_generateLegalMoves();

        // Square 102 briefly holds the shadow image so its bitmap index can be read, then it is
        // emptied. This must come before the table loop, which may put player 2's table card back
        // on square 102.
        loadFloaterImage(102, R.drawable.card_drop, (short)-1, Bitmap.Config.ARGB_8888);

        mShadowImage = getSquare(102).floaterImageID;
        loadFloaterImage(102, -1, (short)-1, Bitmap.Config.ARGB_8888);
        int cardSet[]=cards[m_pieceType];

        // The sorted hand fixes which card goes where: square w shows the w-th card in sort order.
        int hand[] = getOrderedHand(0);
        getHandPositions(hand);

        int tableCards[] = eng_getTableCards();
        // cards on the table
        for(int n=0;n<4;n++) {
            // An empty table slot clears both its backdrop and its face image.
            if(tableCards[n]<=0) {
                loadFloaterImage(100+n, -1, (short)-1, Bitmap.Config.ARGB_8888);
                loadExtraImage(100+n, -1, Bitmap.Config.RGB_565);
            } else {
                loadFloaterImage(100+n, cardBackdrops[m_pieceType], (short)tableCards[n], Bitmap.Config.ARGB_8888);
                loadExtraImage(100+n, cardSet[tableCards[n]], Bitmap.Config.RGB_565);
            }
        }

        int stage = eng_getGameStage();

        // The pass panel shows only on the human's pass turn. Its button is enabled only when all
        // three slots are filled, and only the arrow for the current pass direction is shown.
        if(m_passLayout!=null) {
            m_passLayout.setVisibility(View.INVISIBLE);
            if(stage==EStageChoosePassCards && isHumanMove()) {
                m_passLayout.setVisibility(View.VISIBLE);
                m_passButton.setVisibility(View.INVISIBLE);
                m_arrowImages[0].setVisibility(View.INVISIBLE);
                m_arrowImages[1].setVisibility(View.INVISIBLE);
                m_arrowImages[2].setVisibility(View.INVISIBLE);
                m_passButton.setVisibility(View.VISIBLE);

                if(mPassCardSelections[0] != -1 && mPassCardSelections[1] != -1 && mPassCardSelections[2] != -1) {
                    m_passButton.setEnabled(true);
                    // The enabled look is full black text with a white shadow; the disabled look
                    // uses alpha 70 out of 255 for both.
                    m_passButton.setTextColor(Color.argb(255,0,0,0));
                    m_passButton.setShadowLayer(1.5f, 1.0f, 1.0f, Color.argb(255,255,255,255));
                } else {
                    m_passButton.setEnabled(false);
                    m_passButton.setTextColor(Color.argb(70,0,0,0));
                    m_passButton.setShadowLayer(1.5f, 1.0f, 1.0f, Color.argb(70,255,255,255));
                }
                if (eng_getPassMode() == EPassToLeft) {
                    m_arrowImages[0].setVisibility(View.VISIBLE);
                } else if (eng_getPassMode() == EPassToRight) {
                    m_arrowImages[1].setVisibility(View.VISIBLE);
                } else if (eng_getPassMode() == EPassToOpposite) {
                    m_arrowImages[2].setVisibility(View.VISIBLE);
                }
            }
        }

        // The two-of-clubs prompt appears while the human is to play and the hand holds code 34.
        if(m_twoOfClubsLayout!=null) {
            m_twoOfClubsLayout.setVisibility(View.INVISIBLE);
            if(stage==EStagePlayCard && isHumanMove()) {
                boolean twoCPresent = false;
                for(int n=0;n<13;n++) {
                    if(hand[n] == 34) twoCPresent = true;
                }
                if(twoCPresent) m_twoOfClubsLayout.setVisibility(View.VISIBLE);
            }
        }

        boolean gotHighlight = false;
        // Hand squares are laid out only once the pass stage or a later stage is reached.
        if(stage>=EStageChoosePassCards) {
            // cards in the human player's hand
            for (int w = 0; w < 13; w++) {
                GridSquareBase sq = getSquare(w);
                sq.posX = m_cardPositionsX[w];
                sq.posY = m_cardPositionY;

                // raise the highlighted card; while passing, chosen cards are raised and tapping a chosen card lowers it
                if (stage == EStageChoosePassCards ? ((mHighlightedID == w) ^ (mPassCardSelections[0] == w || mPassCardSelections[1] == w || mPassCardSelections[2] == w)) : (mHighlightedID == w)) {
                    gotHighlight = true;
                    sq.posY -= m_selectedCardJump;
                }
                // Negative entries are empty slots past the end of the hand.
                if (hand[w] < 0) {
                    loadFloaterImage(w, -1, (short) -1, Bitmap.Config.ARGB_8888);
                    loadExtraImage(w, -1, Bitmap.Config.RGB_565);
                } else {
                    // Demo hands load the backdrop as ARGB_8888, and player hands as ARGB_4444.
                    if (isDemo()) {
                        loadFloaterImage(w, cardBackdrops[m_pieceType], (short) hand[w], Bitmap.Config.ARGB_8888);
                        loadExtraImage(w, cardSet[hand[w]], Bitmap.Config.RGB_565);
                    } else {
                        boolean isLegal = true;
                        // Greying applies only when m_showLegalMoves is on and it is the human's
                        // play turn; at any other time every card counts as legal.
                        if (m_showLegalMoves && eng_getGameStage() == EStagePlayCard && isHumanMove()) {
                            isLegal = false;
                            for (int i = 0; i < m_currentLegalMoveCount; i++) {
                                mMoveData = eng_getMoveData(i);
                                if (mMoveData[0] == EMovePlayCard && mMoveData[1] == hand[w]) {
                                    isLegal = true;
                                    break;
                                }
                            }
                        }
                        loadFloaterImage(w, cardBackdrops[m_pieceType], (short) hand[w], Bitmap.Config.ARGB_4444);
                        loadExtraImage(w, cardSet[hand[w]], Bitmap.Config.RGB_565);
                        if (!isLegal) {
                            // grey out cards that cannot be played
                            loadHighlightImage(w, R.drawable.card_overlay);
                            // continue keeps the overlay, which the line below would otherwise
                            // clear.
                            continue;
                        }
                    }
                }
                loadHighlightImage(w, -1);
            }
        }

        // gotHighlight tells the undo button that there is a raised card it could clear.
        updateUndoAndMenuButtons(gotHighlight);
        updatePlayerIndicators();

        invalidate();
    }

    @Override
    public void postAnimationRefreshBoardState(boolean animateDrawAll) {
        // Skipped for PART_JUMP_UI animations; after every other kind, the board is rebuilt once
        // the animation ends.
        if(m_animateMoveType!=ANIMATION_TYPE_PART_JUMP_UI)  refreshBoardState(animateDrawAll);
    }

    /**
     * Moves the engine to a point in its history and redraws. The move number uses the engine's
     * own numbering.
     */
    public void repositionGameInReview(int moveNumber) {

        eng_jumpToGivenMove(moveNumber);

        refreshBoardState(false);
    }

    public boolean playPassMove() {
        if(mPassCardSelections[0] == -1 || mPassCardSelections[1]==-1 || mPassCardSelections[2]==-1) return true;      // error: try again!

        // A fresh array holds the codes of the three chosen cards, and element 4 holds the passing
        // seat.
        m_animateMoveInfo = new int[5];
        m_animateMoveInfo[0]=EMoveChoosePassCards;

        m_animateMoveInfo[1]=m_cardShortcuts[mPassCardSelections[0]].floaterTypeID;
        m_animateMoveInfo[2]=m_cardShortcuts[mPassCardSelections[1]].floaterTypeID;
        m_animateMoveInfo[3]=m_cardShortcuts[mPassCardSelections[2]].floaterTypeID;

        m_animateMoveInfo[4]=eng_getCurrentPlayer();

        clearAllDraggingAndAnimation();

        // remove the three chosen cards by dragging them off screen
        int passMode = eng_getPassMode();
        int pass_to;

        // Cards fly toward the seat they go to: 201 for a left pass, 203 for a right pass, and 202
        // across the table otherwise.
        if(passMode==EPassToLeft) pass_to = 201;
        else if(passMode==EPassToRight) pass_to = 203;
        else pass_to = 202;

        GridSquareBase target = getSquare(pass_to);
        setBeingAnimated_FromToXY(m_cardShortcuts[mPassCardSelections[0]].id, target.posX,target.posY);
        setBeingAnimated_FromToXY(m_cardShortcuts[mPassCardSelections[1]].id, target.posX,target.posY);
        setBeingAnimated_FromToXY(m_cardShortcuts[mPassCardSelections[2]].id, target.posX,target.posY);
        // turn source squares into card backs
        loadFloaterImage(m_cardShortcuts[mPassCardSelections[0]].id, cardBacks[m_pieceType], m_cardShortcuts[mPassCardSelections[0]].floaterTypeID, Bitmap.Config.ARGB_8888 );
        loadExtraImage(m_cardShortcuts[mPassCardSelections[0]].id, -1, Bitmap.Config.RGB_565);
        loadFloaterImage(m_cardShortcuts[mPassCardSelections[1]].id, cardBacks[m_pieceType], m_cardShortcuts[mPassCardSelections[1]].floaterTypeID, Bitmap.Config.ARGB_8888 );
        loadExtraImage(m_cardShortcuts[mPassCardSelections[1]].id, -1, Bitmap.Config.RGB_565);
        loadFloaterImage(m_cardShortcuts[mPassCardSelections[2]].id, cardBacks[m_pieceType], m_cardShortcuts[mPassCardSelections[2]].floaterTypeID, Bitmap.Config.ARGB_8888 );
        loadExtraImage(m_cardShortcuts[mPassCardSelections[2]].id, -1, Bitmap.Config.RGB_565);

        m_animateMoveType = ANIMATION_TYPE_STANDARD;
        setupAnimation_Multi(m_fastAnimation?10:20,10);
        // sfx to indicate move
        mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_HEARTS_SWISH_SFX));

        updateUndoAndMenuButtons(false);
        // Clearing the flag lets gameSpecificGetNextAnimation run its pass follow-up once this
        // flight ends. The engine applies the pass there.
        m_animateHandResetDone = false;

        return true;
    }

    public boolean playAIMove() {
        int[] handCards;

        // Reads the move the search settled on.
        m_animateMoveInfo = eng_getMoveData(-1);
        if(m_thinkingAnim!=null) {
            AnimationDrawable frameAnimation = (AnimationDrawable) m_thinkingAnim.getDrawable();
            if (frameAnimation != null) {
                frameAnimation.stop();
                m_thinkingAnim.setVisibility(View.INVISIBLE);
            }

        }
        // findAIMove removed focus; it comes back here for boards that take input.
        if(!isDemo() && !m_inactiveBoard) this.setFocusable(true);

        if(m_animateMoveType==ANIMATION_TYPE_HINT) {
            // hint: mark the suggested card(s) instead of playing the move
            if(m_animateMoveInfo[0]==EMovePlayCard) {
                // The scan runs right to left, like selectCard. The first hand square holding the
                // suggested code becomes the highlight.
                for(int k=12;k>=0;k--) {
                    if(m_cardShortcuts[k].floaterTypeID == -1 || m_animateMoveInfo[1] != m_cardShortcuts[k].floaterTypeID) continue;
                    mHighlightedID = m_cardShortcuts[k].id;
                    break;
                }
            } else if(m_animateMoveInfo[0]==EMoveChoosePassCards) {
                // Fills the pass slots with the square indices of the suggested cards. These equal
                // square ids, because hand square z is m_cardShortcuts[z].
                int numberFound = 0;
                for(int k=12;k>=0;k--) {
                    if(m_cardShortcuts[k].floaterTypeID == -1
                    || (m_animateMoveInfo[1] != m_cardShortcuts[k].floaterTypeID && m_animateMoveInfo[2] != m_cardShortcuts[k].floaterTypeID && m_animateMoveInfo[3] != m_cardShortcuts[k].floaterTypeID)) continue;
                    mPassCardSelections[numberFound]=(short)k;
                    numberFound++;
                    if(numberFound==3) break;
                }
            } else {
                // Hints for any other move type mark nothing.
                return true;
            }
            refreshBoardState(false);
            return true;
        }

        if(m_animateMoveInfo[0]==EMovePlayCard) {
            // A card from another seat starts face up on that seat's off-screen square and flies
            // to its table square, turned to suit the seat.
            if(eng_getCurrentPlayer()!=0) {
                int cardSet[] = cards[m_pieceType];

                loadFloaterImage(200+eng_getCurrentPlayer(), cardBackdrops[m_pieceType], (short) m_animateMoveInfo[1], Bitmap.Config.ARGB_8888);
                loadExtraImage(200 + eng_getCurrentPlayer(), cardSet[m_animateMoveInfo[1]], Bitmap.Config.RGB_565);

                setupCardMoveAnim(false, (200 + eng_getCurrentPlayer()), 100 + eng_getCurrentPlayer());
                return true;
            } else {
                // A seat-0 AI move, as in a demo, flies straight from the hand square.
                int w;
                for(w=0;w<13;w++) {
                    if(m_cardShortcuts[w].floaterTypeID==m_animateMoveInfo[1]) break;
                }
                if(w<13) {
                    setupCardMoveAnim(false, w, 100 + eng_getCurrentPlayer());
                    return true;
                }
            }
            // If the card is not in any hand square, the move is committed without animation and
            // code 0 is posted.
            gameSpecificMakeMove(false);
            mActivityHandler.sendMessage(mActivityHandler.obtainMessage(0));
            return true;
        }
        // Taking passed cards: the old hand is recorded, the move is applied, and any card in the
        // new hand that was not in the old one counts as received. Up to three such cards are
        // stored in mReceivedCards for the follow-up step.
        if(m_animateMoveInfo[0]==EMoveTakePassedCards) {
            clearAllDraggingAndAnimation();
            handCards = getOrderedHand(0);
            getHandPositions(handCards);

            // The copy stops after the first -1, so later slots stay 0, and no card code above
            // zero can match them.
            int handIDs[]=new int[13];
            for(int z=0;z<13;z++) {
                handIDs[z]=handCards[z];
                if(handIDs[z]==-1) break;
            }

            eng_playUserMove(m_animateMoveInfo);

            handCards = getOrderedHand(0);
            getHandPositions(handCards);

            // the cards not in the old hand are the ones received
            int numberFound,found;
            numberFound = 0;
            // Example: old codes {2, 5, 34} and new codes {2, 5, 34, 60} record 60 as received.
            for(int q=0;q<13;q++) {
                found = 0;
                for(int j=0;j<13;j++) {
                    if(handIDs[j] == handCards[q]) {
                        found = 1;
                        break;
                    }
                }
                if(found==0) {
                    mReceivedCards[numberFound]=(short)handCards[q];
                    numberFound++;
                    if(numberFound==3) break;
                }
            }
            for(int q=0;q<13;q++) {
                if(handCards[q]==-1) break;
                int w;
                for(w=0;w<13;w++) {
                    if(m_cardShortcuts[w].floaterTypeID==handCards[q]) break;
                }
                if(w<13 && q<13) {
                    setBeingAnimated_FromToXY(m_cardShortcuts[w].id, m_cardPositionsX[q], m_cardPositionY);
                }
            }
            m_animateMoveType = ANIMATION_TYPE_STANDARD;
            setupAnimation_Multi(m_fastAnimation?10:20,10);
            m_animateHandResetDone = false;
            return true;
        }

        // The trick is scored in the engine first, so eng_getLastWinner names the seat that took
        // it. All four table squares then sweep to that seat's off-screen square.
        if(m_animateMoveInfo[0]==EMoveResolveTrickScore) {
            eng_playUserMove(m_animateMoveInfo);

            int winner=eng_getLastWinner();

            for(int r=100;r<104;r++) {
                setBeingAnimated_FromTo(r,200+winner);
            }
            m_animateMoveType = ANIMATION_TYPE_STANDARD;
            setupAnimation_Multi(m_fastAnimation?12:20,15);
            mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_HEARTS_PIECE_SFX));
            return true;
        }

        // Dealing, hand scoring and any other move are committed directly, and code 0 is sent to
        // the activity afterwards.
        gameSpecificMakeMove(false);

        mActivityHandler.sendMessage(mActivityHandler.obtainMessage(0));

        return true;
    }

    /**
     * Allows input again. Nothing in this class locks the board again after this.
     */
    public void unlockBoard() {
        m_boardLocked = false;
    }

    // hand sorted by suit (hearts, clubs, diamonds, spades) then by value
    public int[] getOrderedHand(int player) {
        // Sorts the engine's hand array by adding a suit weight times 100, bubble sorting, and
        // then taking % 100 to get the codes back. Example: the queen of spades 60 becomes 460,
        // the two of clubs 34 becomes 234, and the ace of hearts 14 becomes 114, so the order is
        // 14, 34, 60.
        int hand[]=eng_getHandCards(player);
        for(int i=0;i<13;i++) {
            // Entries of 0 or below get no weight and are never swapped, so they stay where the
            // engine put them.
            if(hand[i]<=0) continue;
            int t;
            switch(hand[i]/16) {
                case K_Spades:  t=4;
                    break;
                case K_Diamonds:  t=3;
                    break;
                case K_Clubs:  t=2;
                    break;
                case K_Hearts:  t=1;
                    break;
                default: t=0;
            }
            hand[i] += (t*100);
        }

        boolean finished = false;

        while(!finished) {
            finished = true;
            for (int i = 0; i < 12; i++) {
                if (hand[i]>0 && hand[i + 1]>0 && hand[i] > hand[i + 1]) {
                    finished = false;
                    int temp = hand[i];
                    hand[i] = hand[i + 1];
                    hand[i + 1] = temp;
                }
            }
        }

        for(int i=0;i<13;i++) {
            // In Java, -1 % 100 is -1, so empty markers survive the restore step.
            hand[i]=hand[i]%100;
        }

        return hand;
    }

    /**
     * Raised when the save layout changes; RestoreSavedGame refuses any file with a higher number.
     */
    public static final byte SAVE_VERSION_NUMBER_GAME = 2;
    /**
     * Drawables indexed by m_pieceType, one for each deck style.
     */
    public static final int cardBacks[] = { R.drawable.card_back_01, R.drawable.card_back_02, R.drawable.card_back_03 };
    public static final int cardBackdrops[] = { R.drawable.bg_01, R.drawable.bg_02, R.drawable.bg_03 };
    /**
     * Indexed by card code. Each suit takes 16 slots, with no image at face 0 or face 15, and the
     * ace image at both 1 and 14. So slot 34 is the two of clubs and slot 60 is the queen of
     * spades.
     */
    public static final int cardImages_1[] = { -1,  R.drawable.ha_01,R.drawable.h2_01,R.drawable.h3_01,R.drawable.h4_01,R.drawable.h5_01,R.drawable.h6_01,R.drawable.h7_01,R.drawable.h8_01,R.drawable.h9_01,R.drawable.h10_01,R.drawable.hj_01,R.drawable.hq_01,R.drawable.hk_01,R.drawable.ha_01,-1,-1,
        R.drawable.da_01,R.drawable.d2_01,R.drawable.d3_01,R.drawable.d4_01,R.drawable.d5_01,R.drawable.d6_01,R.drawable.d7_01,R.drawable.d8_01,R.drawable.d9_01,R.drawable.d10_01,R.drawable.dj_01,R.drawable.dq_01,R.drawable.dk_01,R.drawable.da_01,-1,-1,
        R.drawable.ca_01,R.drawable.c2_01,R.drawable.c3_01,R.drawable.c4_01,R.drawable.c5_01,R.drawable.c6_01,R.drawable.c7_01,R.drawable.c8_01,R.drawable.c9_01,R.drawable.c10_01,R.drawable.cj_01,R.drawable.cq_01,R.drawable.ck_01,R.drawable.ca_01,-1,-1,
        R.drawable.sa_01,R.drawable.s2_01,R.drawable.s3_01,R.drawable.s4_01,R.drawable.s5_01,R.drawable.s6_01,R.drawable.s7_01,R.drawable.s8_01,R.drawable.s9_01,R.drawable.s10_01,R.drawable.sj_01,R.drawable.sq_01,R.drawable.sk_01,R.drawable.sa_01,-1,-1 };
    public static final int cardImages_2[] = { -1,  R.drawable.ha_02,R.drawable.h2_02,R.drawable.h3_02,R.drawable.h4_02,R.drawable.h5_02,R.drawable.h6_02,R.drawable.h7_02,R.drawable.h8_02,R.drawable.h9_02,R.drawable.h10_02,R.drawable.hj_02,R.drawable.hq_02,R.drawable.hk_02,R.drawable.ha_02,-1,-1,
            R.drawable.da_02,R.drawable.d2_02,R.drawable.d3_02,R.drawable.d4_02,R.drawable.d5_02,R.drawable.d6_02,R.drawable.d7_02,R.drawable.d8_02,R.drawable.d9_02,R.drawable.d10_02,R.drawable.dj_02,R.drawable.dq_02,R.drawable.dk_02,R.drawable.da_02,-1,-1,
            R.drawable.ca_02,R.drawable.c2_02,R.drawable.c3_02,R.drawable.c4_02,R.drawable.c5_02,R.drawable.c6_02,R.drawable.c7_02,R.drawable.c8_02,R.drawable.c9_02,R.drawable.c10_02,R.drawable.cj_02,R.drawable.cq_02,R.drawable.ck_02,R.drawable.ca_02,-1,-1,
            R.drawable.sa_02,R.drawable.s2_02,R.drawable.s3_02,R.drawable.s4_02,R.drawable.s5_02,R.drawable.s6_02,R.drawable.s7_02,R.drawable.s8_02,R.drawable.s9_02,R.drawable.s10_02,R.drawable.sj_02,R.drawable.sq_02,R.drawable.sk_02,R.drawable.sa_02,-1,-1 };
    public static final int cardImages_3[] = { -1,  R.drawable.ha_03,R.drawable.h2_03,R.drawable.h3_03,R.drawable.h4_03,R.drawable.h5_03,R.drawable.h6_03,R.drawable.h7_03,R.drawable.h8_03,R.drawable.h9_03,R.drawable.h10_03,R.drawable.hj_03,R.drawable.hq_03,R.drawable.hk_03,R.drawable.ha_03,-1,-1,
            R.drawable.da_03,R.drawable.d2_03,R.drawable.d3_03,R.drawable.d4_03,R.drawable.d5_03,R.drawable.d6_03,R.drawable.d7_03,R.drawable.d8_03,R.drawable.d9_03,R.drawable.d10_03,R.drawable.dj_03,R.drawable.dq_03,R.drawable.dk_03,R.drawable.da_03,-1,-1,
            R.drawable.ca_03,R.drawable.c2_03,R.drawable.c3_03,R.drawable.c4_03,R.drawable.c5_03,R.drawable.c6_03,R.drawable.c7_03,R.drawable.c8_03,R.drawable.c9_03,R.drawable.c10_03,R.drawable.cj_03,R.drawable.cq_03,R.drawable.ck_03,R.drawable.ca_03,-1,-1,
            R.drawable.sa_03,R.drawable.s2_03,R.drawable.s3_03,R.drawable.s4_03,R.drawable.s5_03,R.drawable.s6_03,R.drawable.s7_03,R.drawable.s8_03,R.drawable.s9_03,R.drawable.s10_03,R.drawable.sj_03,R.drawable.sq_03,R.drawable.sk_03,R.drawable.sa_03,-1,-1 };
    public static final int cards[][] = { cardImages_1, cardImages_2, cardImages_3 };      // one image set per deck style, indexed by suit*16 + face value

    /**
     * Cell sizes for defineGrid. Every cell is 72 wide, and rows 3 to 5 are half height (50).
     */
    private static final int HEARTS_BOARD_OFFSET_X = 72;
    private static final int HEARTS_BOARD_OFFSET_Y = 100;

    private static final int EST_OFF_Y = HEARTS_BOARD_OFFSET_Y/2;

    /**
     * Square ids placed on the 8x9 grid. Off-screen seats 200 to 203 and table spots 100 to 103
     * form a cross in the top rows, and the bottom two rows hold hand squares 0 to 17. Positions
     * for table and off-screen squares are recomputed on resize.
     */
    public final short basicBoardIDs[][] = {
            { -1, -1, -1, -1,202, -1, -1, -1, -1 },
            { -1, -1, -1, -1,102, -1, -1, -1, -1 },
            { -1, -1,201,101, -1,103,203, -1, -1 },
            { -1, -1, -1, -1,100, -1, -1, -1, -1 },
            { -1, -1, -1, -1,200, -1, -1, -1, -1 },
            { -1, -1, -1, -1, -1, -1, -1, -1, -1 },
            {  0,  1,  2,  3,  4,  5,  6,  7,  8 },
            {  9, 10, 11, 12, 13, 14, 15, 16, 17 },
    };

    public final short basicBoardEstateX[][] = {
            { HEARTS_BOARD_OFFSET_X, HEARTS_BOARD_OFFSET_X, HEARTS_BOARD_OFFSET_X, HEARTS_BOARD_OFFSET_X, HEARTS_BOARD_OFFSET_X, HEARTS_BOARD_OFFSET_X, HEARTS_BOARD_OFFSET_X, HEARTS_BOARD_OFFSET_X, HEARTS_BOARD_OFFSET_X },
            { HEARTS_BOARD_OFFSET_X, HEARTS_BOARD_OFFSET_X, HEARTS_BOARD_OFFSET_X, HEARTS_BOARD_OFFSET_X, HEARTS_BOARD_OFFSET_X, HEARTS_BOARD_OFFSET_X, HEARTS_BOARD_OFFSET_X, HEARTS_BOARD_OFFSET_X, HEARTS_BOARD_OFFSET_X },
            { HEARTS_BOARD_OFFSET_X, HEARTS_BOARD_OFFSET_X, HEARTS_BOARD_OFFSET_X, HEARTS_BOARD_OFFSET_X, HEARTS_BOARD_OFFSET_X, HEARTS_BOARD_OFFSET_X, HEARTS_BOARD_OFFSET_X, HEARTS_BOARD_OFFSET_X, HEARTS_BOARD_OFFSET_X },
            { HEARTS_BOARD_OFFSET_X, HEARTS_BOARD_OFFSET_X, HEARTS_BOARD_OFFSET_X, HEARTS_BOARD_OFFSET_X, HEARTS_BOARD_OFFSET_X, HEARTS_BOARD_OFFSET_X, HEARTS_BOARD_OFFSET_X, HEARTS_BOARD_OFFSET_X, HEARTS_BOARD_OFFSET_X },
            { HEARTS_BOARD_OFFSET_X, HEARTS_BOARD_OFFSET_X, HEARTS_BOARD_OFFSET_X, HEARTS_BOARD_OFFSET_X, HEARTS_BOARD_OFFSET_X, HEARTS_BOARD_OFFSET_X, HEARTS_BOARD_OFFSET_X, HEARTS_BOARD_OFFSET_X, HEARTS_BOARD_OFFSET_X },
            { HEARTS_BOARD_OFFSET_X, HEARTS_BOARD_OFFSET_X, HEARTS_BOARD_OFFSET_X, HEARTS_BOARD_OFFSET_X, HEARTS_BOARD_OFFSET_X, HEARTS_BOARD_OFFSET_X, HEARTS_BOARD_OFFSET_X, HEARTS_BOARD_OFFSET_X, HEARTS_BOARD_OFFSET_X },
            { HEARTS_BOARD_OFFSET_X, HEARTS_BOARD_OFFSET_X, HEARTS_BOARD_OFFSET_X, HEARTS_BOARD_OFFSET_X, HEARTS_BOARD_OFFSET_X, HEARTS_BOARD_OFFSET_X, HEARTS_BOARD_OFFSET_X, HEARTS_BOARD_OFFSET_X, HEARTS_BOARD_OFFSET_X },
            { HEARTS_BOARD_OFFSET_X, HEARTS_BOARD_OFFSET_X, HEARTS_BOARD_OFFSET_X, HEARTS_BOARD_OFFSET_X, HEARTS_BOARD_OFFSET_X, HEARTS_BOARD_OFFSET_X, HEARTS_BOARD_OFFSET_X, HEARTS_BOARD_OFFSET_X, HEARTS_BOARD_OFFSET_X },
    };

    public final short basicBoardEstateY[][] = {
            { HEARTS_BOARD_OFFSET_Y, HEARTS_BOARD_OFFSET_Y, HEARTS_BOARD_OFFSET_Y, HEARTS_BOARD_OFFSET_Y, HEARTS_BOARD_OFFSET_Y, HEARTS_BOARD_OFFSET_Y, HEARTS_BOARD_OFFSET_Y, HEARTS_BOARD_OFFSET_Y, HEARTS_BOARD_OFFSET_Y },
            { HEARTS_BOARD_OFFSET_Y, HEARTS_BOARD_OFFSET_Y, HEARTS_BOARD_OFFSET_Y, HEARTS_BOARD_OFFSET_Y, HEARTS_BOARD_OFFSET_Y, HEARTS_BOARD_OFFSET_Y, HEARTS_BOARD_OFFSET_Y, HEARTS_BOARD_OFFSET_Y, HEARTS_BOARD_OFFSET_Y },
            { HEARTS_BOARD_OFFSET_Y, HEARTS_BOARD_OFFSET_Y, HEARTS_BOARD_OFFSET_Y, HEARTS_BOARD_OFFSET_Y, HEARTS_BOARD_OFFSET_Y, HEARTS_BOARD_OFFSET_Y, HEARTS_BOARD_OFFSET_Y, HEARTS_BOARD_OFFSET_Y, HEARTS_BOARD_OFFSET_Y },
            { EST_OFF_Y, EST_OFF_Y, EST_OFF_Y, EST_OFF_Y, EST_OFF_Y, EST_OFF_Y, EST_OFF_Y, EST_OFF_Y, EST_OFF_Y },
            { EST_OFF_Y, EST_OFF_Y, EST_OFF_Y, EST_OFF_Y, EST_OFF_Y, EST_OFF_Y, EST_OFF_Y, EST_OFF_Y, EST_OFF_Y },
            { EST_OFF_Y, EST_OFF_Y, EST_OFF_Y, EST_OFF_Y, EST_OFF_Y, EST_OFF_Y, EST_OFF_Y, EST_OFF_Y, EST_OFF_Y },
            { HEARTS_BOARD_OFFSET_Y, HEARTS_BOARD_OFFSET_Y, HEARTS_BOARD_OFFSET_Y, HEARTS_BOARD_OFFSET_Y, HEARTS_BOARD_OFFSET_Y, HEARTS_BOARD_OFFSET_Y, HEARTS_BOARD_OFFSET_Y, HEARTS_BOARD_OFFSET_Y, HEARTS_BOARD_OFFSET_Y },
            { HEARTS_BOARD_OFFSET_Y, HEARTS_BOARD_OFFSET_Y, HEARTS_BOARD_OFFSET_Y, HEARTS_BOARD_OFFSET_Y, HEARTS_BOARD_OFFSET_Y, HEARTS_BOARD_OFFSET_Y, HEARTS_BOARD_OFFSET_Y, HEARTS_BOARD_OFFSET_Y, HEARTS_BOARD_OFFSET_Y },
    };

    public void updatePlayerIndicators() {
        boolean textGrey = false;
        // Shows the current seat's name in white and greys all names while a trick or hand is
        // being scored or cards are being passed. It then writes each seat's scores into the trick
        // fields.
        int currentPlayer = eng_getCurrentPlayer();
        int stageNow = eng_getGameStage();
        eng_getCurrentMoveInHistory();

        if(m_tricks!=null) {
            if(stageNow==EStageResolveTrickScore || stageNow==EStageResolveHandScore || stageNow==EStageChoosePassCards) textGrey=true;

            for(int q=0;q<4;q++) {
                if(m_names[q]!=null) {
                    if (currentPlayer == q && !textGrey) {
                        m_names[q].setTextColor(Color.rgb(255, 255, 255));          // highlight current player
                    } else
                        m_names[q].setTextColor(Color.rgb(180, 180, 180));
                }
            }

            mScoreData = eng_getScoreData();       // first four are one set of scores, next four the other
            // When both score sets match for every seat, only the first is shown; otherwise every
            // seat reads "first (second)". Example: {30, 2, 5, 3} and {26, 0, 5, 3} give 30 (26),
            // 2 (0), 5 (5) and 3 (3).
            boolean fullyZero = true;
            for(int z=0;z<4;z++) {
                if(mScoreData[z]-mScoreData[z+4]!=0) {
                    fullyZero = false;
                    break;
                }
            }

            for(int q=0;q<4;q++) {
                if(fullyZero) {
                    m_tricks[q].setText(String.valueOf(mScoreData[q]));
                } else {
                    m_tricks[q].setText(String.valueOf(mScoreData[q])+" ("+String.valueOf(mScoreData[q+4])+")");

                }
            }
        }
    }

    public void updateScoresAndStats() {
        isGameOver();
    }

    public void rewindSingleMove ( boolean notJustHintRewind) {
        // Undo works in layers. First it drops pending pass choices or a raised card without
        // touching the engine, and only when there are none does it rewind the engine.
        int mode = eng_getGameStage();
        if(mode==EStageChoosePassCards) {
            if(mPassCardSelections[0]!=-1 || mPassCardSelections[1]!=-1 || mPassCardSelections[2]!=-1) {
                mPassCardSelections[0] = -1;
                mPassCardSelections[1] = -1;
                mPassCardSelections[2] = -1;
                refreshBoardState(false);
                return;
            }
        } else if(mHighlightedID!=-1) {
            mHighlightedID = -1;
            refreshBoardState(false);
            return;
        }

        // Engine rewinds need view access mode 0 and at least two moves in history, so the first
        // move can never be undone.
        if(viewAccessMode!=0) return;

        if(eng_getCurrentMoveInHistory()<=1)  return;

        if(notJustHintRewind) mHighlightedID = -1;
        // Each step also clears hint, selection and blind-bid state, and sets m_abandonSearch so a
        // running search stops without posting a move.
        do {
            eng_rewindSingleMove();
            mHighlightedID = -1;
            m_hintSquare1=-1;
            m_hintSquare2=-1;
            m_blindBidOptionPassed = 0;
            mPieceSelected = false;
            m_abandonSearch = true;
            // keep rewinding past AI moves back to a human move
        } while((isAIMove() && eng_getCurrentMoveInHistory()>1));

        refreshBoardState(false);
    }

    /**
     * Drops the hint highlight and the selected state, then redraws.
     */
    public void resetAfterHint() {
        mHighlightedID = -1;
        mPieceSelected = false;
        refreshBoardState(false);
    }

    public boolean findAIMove(boolean isHint) {
        // Runs only on an AI turn, unless a hint is asked for; otherwise it returns false without
        // starting anything.
        if(!isAIMove() && !isHint) return false;

        mHighlightedID = -1;
        m_hintSquare1 = -1;
        m_hintSquare2 = -1;
        mPieceSelected = false;
        m_animateMoveType = ANIMATION_TYPE_STANDARD;

        // Hints search at strength 24 and style 0, whatever the seats' own settings are.
        int AIStrength = 24;
        int AIStyle = 0;

        if(isHint) {
            m_animateMoveType = ANIMATION_TYPE_HINT;
        } else {
            AIStrength = m_AIStrength[eng_getCurrentPlayer()];
            AIStyle = m_AIStyle[eng_getCurrentPlayer()];
        }

        // Focus stays off until playAIMove gives it back.
        this.setFocusable(false);
        // generate a move

        if(m_thinkingAnim!=null && AIStrength>=10 && eng_getGameStage()==EStagePlayCard) {
            // The thinking animation shows only for searches of strength 10 or more in the play
            // stage.
            m_thinkingAnim.setVisibility(View.VISIBLE);
            AnimationDrawable frameAnimation = (AnimationDrawable) m_thinkingAnim.getDrawable();
            if(frameAnimation!=null) {
                frameAnimation.stop();
                frameAnimation.start();
            }
        }
        final int AIStrengthF = AIStrength;
        final int AIStyleF = AIStyle;
        // The flags are set before the thread starts, so the board counts as searching at once
        // and a stop or abandon asked for right away holds. This method returns as soon as the
        // thread has started.
        m_aiThinking = true;
        m_aiForceStop = false;
        m_abandonSearch = false;
        // The native search runs on this worker thread, so the UI thread is not blocked while it
        // searches.
        m_currentAIThread =new Thread(){
            @Override
            public void run() {
                eng_generateAIMove_Start(AIStrengthF, AIStyleF);

                // The flags are polled between engine steps, so a stop or abandon takes effect
                // only when the current Continue call returns.
                for(;;) {
                    if (eng_generateAIMove_Continue()) break;
                    if(m_aiForceStop) break;
                    if(m_abandonSearch) break;

                }

                m_aiThinking = false;
                m_aiForceStop = false;
                // An abandoned search stays silent, so playAIMove is not triggered for it. The
                // handler is read once, since cleanUpGridBaseView may null it meanwhile.
                Handler handler = mActivityHandler;
                if(handler!=null && !m_abandonSearch) {
                    handler.sendMessage(handler.obtainMessage(MESSAGE_HEARTS_AI_MOVE_FOUND));
                }
                // Cleared after the check above, so the next search starts without it.
                m_abandonSearch = false;
            }
        };
        m_currentAIThread.start();
        return true;
    }

    /**
     * Pass slots hold hand square indices, or -1 when empty, and the index names the slot filled
     * last. mReceivedCards holds the card codes taken in the last pass.
     */
    public short mPassCardSelections[] = new short[3];
    public short mReceivedCards[] = new short[3];
    public short mPassCardSelectionIndex = 0;

    public void setupCardMoveAnim(boolean isHint, int fromID, int toID) {
        // Starts one card's flight between two squares. Table squares render last, so the card
        // lands on top of the hand. The rotation values passed depend on the source square: 90 for
        // 201, 180 for 202, 270 and 360 for 203, and 0 otherwise.
        clearAllDraggingAndAnimation();
        m_animateHandResetDone = false;
        m_animateMoveType = ANIMATION_TYPE_STANDARD;
        if(isHint) m_animateMoveType = ANIMATION_TYPE_HINT;
        m_tableShortcuts[0].forceRenderLast = true;
        m_tableShortcuts[1].forceRenderLast = true;
        m_tableShortcuts[2].forceRenderLast = true;
        m_tableShortcuts[3].forceRenderLast = true;

        float rot1,rot2;
        rot1 = 0.0f;
        rot2 = 0.0f;
        if(fromID==200) {
        } else if(fromID==201) {
            rot1 = 90.0f;
        } else if(fromID==202) {
            rot1 = 180.0f;
        } else if(fromID==203) {
            rot1 = 270.0f;
            rot2 = 360.0f;
        }
        setupAnimation_Auto(fromID, toID, rot1, rot2, m_fastAnimation?12:20, 15);

        mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_HEARTS_SWISH_SFX));
        updateUndoAndMenuButtons(false);
    }

    /**
     * Undo needs an interruptible human turn plus either more than one move in history or a raised
     * or chosen card, which rewindSingleMove can clear. The menu needs only an interruptible human
     * turn.
     */
    public void updateUndoAndMenuButtons(boolean tempSquaresManipulated) {
        if (m_undoButton != null) {
            boolean enabled = false;

            if (IsGameInterruptibleNow() && (eng_getCurrentMoveInHistory() > 1 || tempSquaresManipulated) && isHumanMove()) {
                enabled = true;
            }
            m_undoButton.setEnabled(enabled);

            // A zero-length AlphaAnimation with fill-after holds the button at 60% opacity while
            // disabled and at full opacity while enabled.
            Animation alpha = new AlphaAnimation(enabled?1.0f:0.6f, enabled?1.0f:0.6f);
            alpha.setDuration(0);
            alpha.setStartOffset(0);
            alpha.setFillAfter(true);
            alpha.setFillBefore(false);

            m_undoButton.startAnimation(alpha);
        }
        if (m_menuButton != null) {
            boolean enabled = false;

            if (IsGameInterruptibleNow() && isHumanMove()) {
                enabled = true;
            }
            m_menuButton.setEnabled(enabled);

            Animation alpha = new AlphaAnimation(enabled?1.0f:0.6f, enabled?1.0f:0.6f);
            alpha.setDuration(0);
            alpha.setStartOffset(0);
            alpha.setFillAfter(true);
            alpha.setFillBefore(false);
            m_menuButton.startAnimation(alpha);
        }
    }


    @Override
    public void onDraw(Canvas canvas) {
        // Draw order: backgrounds, shadows, base images, resting cards, then moving cards and
        // squares set to render last, then overlays and the foreground.
        boolean transformed;

        super.onDraw(canvas);

        // Nothing is drawn until initView has defined the grid.
        if(!mViewInitialised || gridDefinition==null) return;

        boolean renderHighlightsLast;
        boolean renderHighlights = getRenderHighlights();
        boolean renderHighlightsAlways = this.getRenderHighlightsAlways();
        boolean renderHighlightsAnim = this.getRenderHighlightsOnAnim() && renderHighlights;
        boolean ignoreCurrentPiece = this.getIgnoreSelectedPieceForHighlights();

        renderHighlightsLast = this.getRenderHighlightsLast();

        Rect clipRect = canvas.getClipBounds();
        Rect checkRect = new Rect();

        mPaint.setAlpha(255);

        // Squares that overlap the area being redrawn are marked; the base-image, resting-card and
        // overlay passes draw only marked squares.
        for(int k=0;k<importantSquares.length;k++) {
            checkRect.set(importantSquares[k].posX,importantSquares[k].posY,(importantSquares[k].posX + importantSquares[k].sizeX),(importantSquares[k].posY + importantSquares[k].sizeY));
            if(Rect.intersects(clipRect,checkRect)) {
                importantSquares[k].needsRendering = true;
            }
        }

        if(mBitmapBackground!=null) {
            // Rotated layouts anchor the backgrounds at the first cell of the last row instead of
            // the first row.
            if (mRotate90Degrees) {
                canvas.drawBitmap(mBitmapBackground, gridDefinition[gridDefinition.length - 1][0].posX, gridDefinition[gridDefinition.length - 1][0].posY, mPaint);
            } else
                canvas.drawBitmap(mBitmapBackground, gridDefinition[0][0].posX, gridDefinition[0][0].posY, mPaint);
        }
        if(mBitmapBackground2!=null) {
            if (mRotate90Degrees) {
                canvas.drawBitmap(mBitmapBackground2, gridDefinition[gridDefinition.length - 1][0].posX, gridDefinition[gridDefinition.length - 1][0].posY, mPaint);
            } else
                canvas.drawBitmap(mBitmapBackground2, gridDefinition[0][0].posX, gridDefinition[0][0].posY, mPaint);
        }

        // Shadows go under every card.
        DrawDropShadows(canvas);

        for(int h=0;h<importantSquares.length;h++) {
            if(importantSquares[h].baseImageID>=0 && importantSquares[h].needsRendering) {
                mPaint.setAlpha(importantSquares[h].baseAlpha);
                canvas.drawBitmap(mBitmapArray[importantSquares[h].baseImageID], importantSquares[h].posX,importantSquares[h].posY,mPaint);
            }
        }

        // Resting cards: the backdrop, then the face inset by the extra shift, with highlights
        // drawn before or after depending on getRenderHighlightsLast (after, in this class).
        for(int h=0;h<importantSquares.length;h++) {
            if (importantSquares[h].floaterImageID >= 0 && !importantSquares[h].beingAnimated && !importantSquares[h].forceRenderLast && importantSquares[h].needsRendering) {
                if(importantSquares[h].floaterRotation_Fixed!=0.0f) {
                    canvas.save();

                    canvas.rotate(importantSquares[h].floaterRotation_Fixed, importantSquares[h].posX+importantSquares[h].floaterShiftX+importantSquares[h].sizeX/2,importantSquares[h].posY+importantSquares[h].floaterShiftY+importantSquares[h].sizeY/2);
                }
                if(renderHighlights && !renderHighlightsLast) {
                    if(importantSquares[h].highlightImageID >= 0 && (importantSquares[h].floaterTypeID==mHighlightedID || renderHighlightsAlways)) {
                        if(mPieceSelected || ignoreCurrentPiece) mPaint.setAlpha(255);      // only highlight in 'selected' state
                        else mPaint.setAlpha(128);
                        canvas.drawBitmap(mBitmapArray[importantSquares[h].highlightImageID],importantSquares[h].posX+importantSquares[h].floaterShiftX,importantSquares[h].posY+importantSquares[h].floaterShiftY,mPaint);
                    }
                }
                mPaint.setAlpha(importantSquares[h].floaterAlpha);
                canvas.drawBitmap(mBitmapArray[importantSquares[h].floaterImageID],importantSquares[h].posX+importantSquares[h].floaterShiftX,importantSquares[h].posY+importantSquares[h].floaterShiftY,mPaint);

                if(importantSquares[h].extraImageID >= 0) {
                    try {
                        mPaint.setAlpha(importantSquares[h].extraAlpha);
                        canvas.drawBitmap(mBitmapArray[importantSquares[h].extraImageID],importantSquares[h].posX+importantSquares[h].floaterShiftX+importantSquares[h].extraShiftX,importantSquares[h].posY+importantSquares[h].floaterShiftY+importantSquares[h].extraShiftY,mPaint);
                    } catch (Throwable t) {
                        // Skip an extra image that cannot be drawn
                    }
                }

                if(renderHighlights && renderHighlightsLast) {
                    if(importantSquares[h].highlightImageID >= 0 && (importantSquares[h].floaterTypeID==mHighlightedID || renderHighlightsAlways)) {
                        if(mPieceSelected || ignoreCurrentPiece) mPaint.setAlpha(255);      // only highlight in 'selected' state
                        else mPaint.setAlpha(128);
                        canvas.drawBitmap(mBitmapArray[importantSquares[h].highlightImageID],importantSquares[h].posX+importantSquares[h].floaterShiftX,importantSquares[h].posY+importantSquares[h].floaterShiftY,mPaint);
                    }
                }

                if(importantSquares[h].floaterRotation_Fixed!=0.0f) {
                    canvas.restore();
                }
            }
        }

        // Moving squares and squares forced to render last, such as the table spots during a
        // flight, are drawn after all resting cards so they show on top. Highlights here follow
        // getRenderHighlightsOnAnim, which is false in this class.
        for(int h=0;h<importantSquares.length;h++) {
            transformed = false;
            if(importantSquares[h].floaterImageID >= 0 && (importantSquares[h].beingAnimated || importantSquares[h].forceRenderLast)) {

                if(importantSquares[h].floaterRotation!=0.0f) transformed=true;
                if(importantSquares[h].scaleX != 1.0f) transformed=true;
                if(importantSquares[h].scaleY != 1.0f) transformed=true;

                if (transformed) {
                    canvas.save();
                    if (importantSquares[h].floaterRotation != 0.0f) {
                        canvas.rotate(importantSquares[h].floaterRotation, importantSquares[h].posX + importantSquares[h].floaterShiftX + importantSquares[h].sizeX / 2, importantSquares[h].posY + importantSquares[h].floaterShiftY + importantSquares[h].sizeY / 2);
                    }
                    if(importantSquares[h].scaleX != 1.0f || importantSquares[h].scaleY != 1.0f) {
                        canvas.scale(importantSquares[h].scaleX, importantSquares[h].scaleY,importantSquares[h].posX+importantSquares[h].floaterShiftX+importantSquares[h].sizeX/2,importantSquares[h].posY+importantSquares[h].floaterShiftY+importantSquares[h].sizeY/2);
                    }
                }

                if(renderHighlightsAnim && !renderHighlightsLast) {
                    if(importantSquares[h].highlightImageID >= 0 && (importantSquares[h].floaterTypeID==mHighlightedID || renderHighlightsAlways)) {
                        if(mPieceSelected || ignoreCurrentPiece) mPaint.setAlpha(255);      // only highlight in 'selected' state
                        else mPaint.setAlpha(128);
                        canvas.drawBitmap(mBitmapArray[importantSquares[h].highlightImageID],importantSquares[h].posX+importantSquares[h].floaterShiftX,importantSquares[h].posY+importantSquares[h].floaterShiftY,mPaint);
                    }
                }
                mPaint.setAlpha(importantSquares[h].floaterAlpha);

                canvas.drawBitmap(mBitmapArray[importantSquares[h].floaterImageID], importantSquares[h].posX+importantSquares[h].floaterShiftX,importantSquares[h].posY+importantSquares[h].floaterShiftY,mPaint);

                if(importantSquares[h].extraImageID >= 0) {
                    try {
                        mPaint.setAlpha(importantSquares[h].extraAlpha);
                        canvas.drawBitmap(mBitmapArray[importantSquares[h].extraImageID],importantSquares[h].posX+importantSquares[h].floaterShiftX+importantSquares[h].extraShiftX,importantSquares[h].posY+importantSquares[h].floaterShiftY+importantSquares[h].extraShiftY,mPaint);
                    } catch (Throwable t) {
                        // Skip an extra image that cannot be drawn
                    }
                    mPaint.setAlpha(255);
                }

                if(renderHighlightsAnim && renderHighlightsLast) {
                    if(importantSquares[h].highlightImageID >= 0 && (importantSquares[h].floaterTypeID==mHighlightedID || renderHighlightsAlways)) {
                        if(mPieceSelected || ignoreCurrentPiece) mPaint.setAlpha(255);      // only highlight in 'selected' state
                        else mPaint.setAlpha(128);
                        canvas.drawBitmap(mBitmapArray[importantSquares[h].highlightImageID],importantSquares[h].posX+importantSquares[h].floaterShiftX,importantSquares[h].posY+importantSquares[h].floaterShiftY,mPaint);
                    }
                }
                // Matches the transformed test above, so every save has a restore.
                if (importantSquares[h].floaterRotation != 0.0f || importantSquares[h].scaleX != 1.0f || importantSquares[h].scaleY != 1.0f) {
                    canvas.restore();
                }
            }

            // overlays go over everything else on the square
            if(importantSquares[h].overlayImageID >= 0 && importantSquares[h].needsRendering) {
                mPaint.setAlpha(importantSquares[h].overlayAlpha);
                canvas.drawBitmap(mBitmapArray[importantSquares[h].overlayImageID],importantSquares[h].posX,importantSquares[h].posY,mPaint);
            }
            // The marks reset on every draw; the next draw marks squares again from its own clip
            // area.
            importantSquares[h].needsRendering = false;
        }

        if(mBitmapForeground!=null) {
            mPaint.setAlpha(255);
            if(mRotate90Degrees) {
                canvas.drawBitmap(mBitmapForeground, gridDefinition[gridDefinition.length - 1][0].posX, gridDefinition[gridDefinition.length - 1][0].posY, mPaint);
            } else
                canvas.drawBitmap(mBitmapForeground, gridDefinition[0][0].posX, gridDefinition[0][0].posY, mPaint);
        }

    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect)
    {
        // Records focus and redraws. The board state is rebuilt only when the grid exists, view
        // access mode is 0 and the board is unlocked.
        mHasFocus = gainFocus;
        this.invalidate();
        if(gridDefinition == null || viewAccessMode!=0 || isBoardLocked()) return;

        refreshBoardState(false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent eventKey) {

        if (viewAccessMode!=0) return true;                    // only accept input while the view is not locked
        if(eventKey.getAction() != KeyEvent.ACTION_DOWN) return true;
        // Returning true consumes the key, so the base view never sees it while input is blocked.
        if(isGameOver() || m_boardLocked || m_inactiveBoard) return true;

        return super.onKeyDown(keyCode, eventKey);
    }

    public GridSquareBase selectCard(short x, short y, boolean ignoreImmediate) {
        int dimX,dimY;
        int rightLimit,leftLimit;
        GridSquareBase cardSq;

        // Sticky selection: while a card is raised and ignoreImmediate is false, the pointer keeps
        // that card as long as it stays in the hand row and inside the card's visible strip. The
        // strip runs from the card's left edge to the next card's left edge, widened by 1/40 of
        // the width on each side; on an 800-wide control that is 20 pixels.
        if(mHighlightedID!=-1 && !ignoreImmediate) {

            // keep the selected card while the pointer stays over its visible part
            if(!(y<m_cardPositionY || y >= m_cardPositionY+m_cardSizeY)) {

                leftLimit = m_cardShortcuts[mHighlightedID].posX;

                rightLimit = m_cardShortcuts[mHighlightedID].posX + m_cardShortcuts[mHighlightedID].sizeX;
                if (mHighlightedID < 12) {
                    rightLimit = m_cardShortcuts[mHighlightedID+1].posX;
                }
                leftLimit -= mControlWidth/40;     // allow finger to be a fraction off the card and still select
                rightLimit += mControlWidth/40;
                if(x>=leftLimit && x<=rightLimit) {
                    return m_cardShortcuts[mHighlightedID];
                }
            }
        }

        m_selectionPctX = 0;
        m_selectionPctY = 0;

        // Otherwise the scan starts from the rightmost card. Cards are laid left to right with
        // overlap, so scanning from the right finds the card whose visible part is under the
        // pointer.
        for(int n=12;n>=0;n--) {
            cardSq = m_cardShortcuts[n];
            if(cardSq.floaterTypeID==-1) continue;
            if(x<cardSq.posX || x>=cardSq.posX+cardSq.sizeX) continue;

            if(!(y<m_cardPositionY || y >= m_cardPositionY+m_cardSizeY)) {
                // Position of the touch within the card as a percentage. Example: a touch 57
                // pixels into a 114-wide card gives 50. The row test uses the unraised hand row.
                dimX = x - cardSq.posX;
                dimY = y - cardSq.posY;

                m_selectionPctX = (short)((dimX)*100/cardSq.sizeX);
                m_selectionPctY = (short)((dimY)*100/cardSq.sizeY);

                return cardSq;
            }
        }

        return null;
    }

    @Override
    public boolean selectPieceFromPointer(short x, short y) {
        // A touch during a hint search abandons that search.
        if(isGameOver() || m_boardLocked || m_inactiveBoard) return false;
        if(isHintThinkingInProgress()) {
            abandonAISearch();
        }

        int stageNow=eng_getGameStage();
        boolean humansModeNow = isHumanMove();

        // With tap-to-clear-trick on, a tap during trick resolution scores the trick with the
        // first legal move (index 0) and sweeps the cards to the winner.
        if(stageNow==EStageResolveTrickScore && m_tapToClearTrick) {
            m_animateMoveInfo=eng_getMoveData(0);
            eng_playUserMove(m_animateMoveInfo);

            int winner=eng_getLastWinner();
            clearAllDraggingAndAnimation();

            for(int r=100;r<104;r++) {
                setBeingAnimated_FromTo(r,200+winner);
            }

            m_animateMoveType = ANIMATION_TYPE_STANDARD;
            setupAnimation_Multi(m_fastAnimation?12:20,15);
            mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_HEARTS_PIECE_SFX));
            updateUndoAndMenuButtons(false);
            return false;
        }

        if((stageNow==EStagePlayCard || stageNow==EStageChoosePassCards) && humansModeNow) {
            mPieceSelected = true;

            // ignoreImmediate true picks exactly the card under the pointer, so a press can move
            // from a raised card to its neighbour.
            GridSquareBase cardSq = selectCard(x,y,true);
            if(cardSq!=null) {
                mHighlightedID = cardSq.id;
            } else {
                // tap above the hand plays the selected card
                if (mHighlightedID != -1 && m_tapToPlay && stageNow == EStagePlayCard && y < m_cardPositionY-m_selectedCardJump) {

                    // A tap above the raised card's top edge plays the card if it is legal;
                    // otherwise the same reason checks as on drag release run.
                    cardSq = m_cardShortcuts[mHighlightedID];
                    m_currentLegalMoveCount = eng_generateLegalMoves();
                    boolean twoCPresent = false;
                    for(int i=0;i<m_currentLegalMoveCount;i++) {
                        m_animateMoveInfo = eng_getMoveData(i);
                        if(m_animateMoveInfo[1]==34) twoCPresent = true;
                        if(m_animateMoveInfo[0] == EMovePlayCard && m_animateMoveInfo[1] == cardSq.floaterTypeID) {
                            setupCardMoveAnim(false, mHighlightedID,100);
                            return false;
                        }
                    }

                    // no legal move found - work out why

                    int tableCards[] = eng_getTableCards();
                    int cardsLeftOnTable = 0;
                    for(int n=0;n<4;n++) {
                        if(tableCards[n]>0) cardsLeftOnTable++;
                    }
                    int handCards[] = eng_getHandCards(0);
                    int cardsLeftInHand = 0;
                    for(int n=0;n<13;n++) {
                        if(handCards[n]>0) cardsLeftInHand++;
                    }

                    // Same ordered checks as the release path, with the queen of spades written as
                    // K_Queen+K_Spades*16, which is 60.
                    mIllegalMoveType=0;
                    if(eng_getHeartsBroken()==0 && cardSq.floaterTypeID/16 == K_Hearts && cardsLeftOnTable==0) {
                        // hearts cannot be led until broken
                        mIllegalMoveType = 1;
                    } else
                    if(cardsLeftOnTable==0 && twoCPresent) {
                        // two of clubs must be first card
                        mIllegalMoveType = 2;
                    } else
                    if((cardSq.floaterTypeID/16 == K_Hearts || cardSq.floaterTypeID==K_Queen+K_Spades*16) && cardsLeftInHand==13) {
                        // no hearts or queen of spades on the first trick
                        mIllegalMoveType = 3;
                    }
                    mActivityHandler.sendMessage(mActivityHandler.obtainMessage(MESSAGE_HEARTS_ILLEGAL_MOVE));

                    mHighlightedID = -1;
                    refreshBoardState(false);
                    return false;
                }
                // A tap that misses every card and does not play drops the raised card.
                mHighlightedID = -1;
            }
            refreshBoardState(false);
            // Returns true after a selection change. Returns false when a move was started, a
            // reason was reported, or the touch was not a human turn.
            return true;
        }
        return false;
    }

    @Override
    public void setDragShift(int toX,int toY,float rotation,boolean scaleOnLift) {
        short i;
        int wZoom;
        int hZoom;
        int posX;
        int posY;
        GridSquareBase sq;

        // Builds one dirty rectangle covering every moving square both before and after the shift,
        // each widened by the shadow offset, and invalidates only that rectangle.
        int combinedLeft = 9999;
        int combinedTop = 9999;
        int combinedRight = 0;
        int combinedBottom = 0;

        int diff_w;
        int diff_h;

        for(i=0;i<importantSquares.length;i++) {
            sq = importantSquares[i];
            if(!sq.beingAnimated) continue;
            posX = sq.posX;
            posY = sq.posY;
            wZoom = sq.sizeX + m_shadowShift;
            hZoom = sq.sizeY + m_shadowShift;

            if(scaleOnLift) {
                // enlarge the redraw area to cover the lifted (scaled up) card
                int side = wZoom;
                if(side< hZoom) side = hZoom;
                // A lifted card is treated as a square whose side is 10/7 of its larger widened
                // side, centred on the card. Example: a 100x139 card with shadow 10 gives sides
                // 110 and 149, so the side is 212, and the area starts 56 pixels left of and 36
                // pixels above the card.
                side = (side*10/7);
                diff_w = side-sq.sizeX;
                diff_h = side-sq.sizeY;
                posX = posX-diff_w/2;
                posY = posY-diff_h/2;
                wZoom = side;
                hZoom = side;

            }

            if(sq.floaterShiftX + posX <combinedLeft) combinedLeft =sq.floaterShiftX + posX;
            if(sq.floaterShiftY + posY <combinedTop) combinedTop =sq.floaterShiftY + posY;
            if(sq.floaterShiftX + posX+wZoom >combinedRight) combinedRight =sq.floaterShiftX + posX+wZoom;
            if(sq.floaterShiftY + posY+hZoom >combinedBottom) combinedBottom =sq.floaterShiftY + posY+hZoom;

            // The new shift and rotation are stored on the square, and onDraw applies them.
            sq.floaterShiftX = (short)toX;
            sq.floaterShiftY = (short)toY;
            sq.floaterRotation = rotation;

            if(posX + sq.floaterShiftX <combinedLeft) combinedLeft =posX + sq.floaterShiftX;
            if(posY + sq.floaterShiftY <combinedTop) combinedTop =posY + sq.floaterShiftY;
            if(posX + sq.floaterShiftX +wZoom >combinedRight) combinedRight =posX + sq.floaterShiftX +wZoom;
            if(posY + sq.floaterShiftY +hZoom >combinedBottom) combinedBottom =posY + sq.floaterShiftY +hZoom;


        }
        invalidate(combinedLeft, combinedTop, combinedRight,combinedBottom);

    }


    @Override
    public void setDragShift_Single(GridSquareBase sq, int toX,int toY,boolean scaleOnLift) {
        // Same before-and-after invalidation for a single square, without the lifted-card
        // enlargement; rotation is reset to 0. Nothing happens if the square is not animating, or
        // if there is no shift and no lift.
        int combinedLeft = 9999;
        int combinedTop = 9999;
        int combinedRight = 0;
        int combinedBottom = 0;
        if(!sq.beingAnimated) return;
        if(toX!=0 || toY!=0 || scaleOnLift) {
            if(sq.posX + sq.floaterShiftX <combinedLeft) combinedLeft =sq.posX + sq.floaterShiftX;
            if(sq.posY + sq.floaterShiftY <combinedTop) combinedTop =sq.posY + sq.floaterShiftY;
            if(sq.posX + sq.floaterShiftX +sq.sizeX + m_shadowShift >combinedRight) combinedRight =sq.posX + sq.floaterShiftX +sq.sizeX + m_shadowShift;
            if(sq.posY + sq.floaterShiftY +sq.sizeY + m_shadowShift >combinedBottom) combinedBottom =sq.posY + sq.floaterShiftY +sq.sizeY + m_shadowShift;

            sq.floaterShiftX = (short)toX;
            sq.floaterShiftY = (short)toY;
            sq.floaterRotation = 0.0f;

            if(sq.posX + sq.floaterShiftX <combinedLeft) combinedLeft =sq.posX + sq.floaterShiftX;
            if(sq.posY + sq.floaterShiftY <combinedTop) combinedTop =sq.posY + sq.floaterShiftY;
            if(sq.posX + sq.floaterShiftX +sq.sizeX + m_shadowShift >combinedRight) combinedRight =sq.posX + sq.floaterShiftX +sq.sizeX + m_shadowShift;
            if(sq.posY + sq.floaterShiftY +sq.sizeY + m_shadowShift >combinedBottom) combinedBottom =sq.posY + sq.floaterShiftY +sq.sizeY + m_shadowShift;


            invalidate(combinedLeft, combinedTop, combinedRight,combinedBottom);
        }
    }


}
