/*
 * Runs a multi-seat blackjack table. setup builds the seats, chips and shoe for one of three
 * modes, and every game action then travels as a packed int op through a FIFO queue that update
 * drains while the view is idle. executeOp applies each op to hands, stakes and chips, then
 * afterOp updates the running count, stats, bonus points and hints. Phase changes come from ops
 * that call setPhase, which in turn queues further ops. Static fields hold career progress shared
 * by all instances; save and load write career data in section 1 and one table in section 0, and
 * copyState reuses section 0 to clone a table in mode 2.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Blackjack {
    /**
     * Career-wide bit flags that only resetProgress, load and save touch here; resetProgress
     * clears them to 0.
     */
    public static int noticeFlags;
    /**
     * Index of the loaded level; resetProgress sets it to 0 and load passes the stored value to
     * loadLevel.
     */
    public static int level;
    /**
     * Count of levels opened so far; loadLevel sets it from currentRule[1] on a new level, or to
     * 65535 together with claimedLevels once careerComplete is set.
     */
    public static int unlockedLevels = 1;
    public static int claimedLevels = 0;
    public static boolean careerComplete;
    public static int progressFlags;
    /**
     * Chip total the human carries between tables: setup seats the human with at most this much,
     * and each finished round adds the human's net result back. resetProgress starts it at 20.
     */
    public static int bankroll;
    public static int bonus;
    /**
     * Carried chip totals of computer opponents, indexed by player id rather than by seat. setup
     * raises them to the table floor and to rounds times minBet, and each round adds that player's
     * net result. load and save handle 15 entries.
     */
    public static int[] slotScores;
    /**
     * Receives the same top-up as slotScores in setup, but round results are not added to it.
     */
    public static int[] slotLevels;
    /**
     * Copied into tableStyle by setup, though mode 2 forces 1. With style 0 the dealer gets two
     * cards on the deal, and naturals and insurance are settled before players act; with style 1
     * the dealer gets one card and draws the second in the dealer phase.
     */
    public static int tableRule = 1;
    public static boolean showOtherTurns = true;
    public static int roundsRecord;
    public static int streakRecord;
    public static int[][] stageTable;
    public static int[][] rankTable;
    /**
     * Advice for totals 8 to 17, one row per total starting at 8, one column per dealer value 1 to
     * 10 with an ace as 1; read by adviseAction.
     */
    public static int[][] handTable;
    /**
     * Advice for the thirteen two-card starts that adviseAction matches, rows in the order of its
     * chain of tests, columns by dealer value 1 to 10.
     */
    public static int[][] comboTable;
    /**
     * Row of GameScreen.unitData for the loaded level: [1] is the unlock count, [2] and [3] the
     * mode 1 min and max bet, [4] the mode 1 chip floor.
     */
    public static int[] currentRule;
    /**
     * Per-stage rows for mode 1, set by loadLevel: [0] goal kind, [1] rounds, [2] target value,
     * [3] number of computer seats, [4] packed opponent ids, [7] bit 0 blocks bets on other seats.
     * Mode 0 reads GameScreen.levelData instead. tutorialHint also pushes whole rows onto the deck
     * as cards.
     */
    public static int[][] levelData;
    public static String[] labels;
    /**
     * Lifetime counters at fixed indexes: 0 to 17 stand totals 4 to 21, 18 stands, 19 to 36
     * winning totals, 37 to 45 card counts, 46 most cards held, then blackjack payments, rounds,
     * hands, wins, losses, pushes, busts and seconds played at 47 to 54.
     */
    public static int[] stats;
    /**
     * Table mode: 0 and 1 take their rules from two different level tables, and 2 runs turn-based
     * play with checkpoints in which every seat has style -1. setup, update and most rules branch
     * on it.
     */
    public static int mode;
    /**
     * Row of the level table in use; in mode 2 setup uses it as the number of seats.
     */
    public static int stage;
    /**
     * Main view, taken from GameScreen.mainSession; rounds, animations and messages go through it.
     */
    public GameView view;
    public GameView cardPicker;
    /**
     * Rounds started at this table; startRound bumps it after judging the previous one, so while a
     * round plays it holds that round's 1-based number.
     */
    public int round;
    public int idleTime;
    /**
     * Result code handed back once by update and then cleared; 0 means none, and 12 is held back
     * while the view animates.
     */
    private int nextState;
    /**
     * Player id for each seat, used to index slotScores and names; -1 marks the human seat in
     * modes 0 and 1.
     */
    public int[] cardIndex;
    /**
     * Human's pending bet on each seat during betting, kept to multiples of betUnit by clampBet;
     * placeBets turns non-zero entries into stakes.
     */
    private int[] bets;
    public int minBet;
    public int maxBet;
    private int betUnit;
    public int selectedHand;
    private int focus;
    /**
     * Tween state for a held bet key, driven by MathUtil; update reads index 3 for direction and
     * stopBetTween zeroes index 1.
     */
    private int[] betTween;
    /**
     * Whether each seat takes part in the round, set by updateActive when betting starts.
     */
    private boolean[] active;
    /**
     * Seat and hand whose doubled or split stake the human may match, set by markDouble and
     * markSplit and read by confirmDouble and confirmSplit; -1 when unset.
     */
    public int targetRow;
    public int targetCol;
    private boolean wantsMore;
    /**
     * Play style per seat, 0 to 4, or -1 for a seat that isHuman treats as human-controlled.
     */
    private int[] strategy;
    /**
     * Per-seat win percentage smoothed over up to five samples; other computer seats add it to
     * their side-bet chance on that seat.
     */
    private int[] winRate;
    /**
     * Sample count shared by all seats, capped at 5; it grows once for every seat whose rate is
     * updated.
     */
    private int sampleCount;
    /**
     * Whether each seat's own first hand won last round; a win makes aiBetAmount raise the next
     * bet.
     */
    private boolean[] wonLast;
    /**
     * Each seat's own first-hand stake, recorded when the stake phase starts.
     */
    private int[] lastBet;
    /**
     * Longest run of rounds with positive human winnings at this table; goal 6 compares it with
     * the target.
     */
    public int bestStreak;
    public int streakCount;
    private int[] startChips;
    /**
     * Mode 2 only: savedState and scratchState are created together at the first turn wrap, and
     * scratchState then receives a copy of checkpoint after each wrap.
     */
    public static Blackjack savedState;
    public static Blackjack scratchState;
    /**
     * Table that mode 2 copies from; setup makes it the table being set up.
     */
    public static Blackjack checkpoint;
    /**
     * Set in mode 2 for turns after the first full wrap; while set, afterOp skips hit bonuses and
     * update returns early in the play phase.
     */
    public static boolean replaying;
    /**
     * Seat whose turn it is in mode 2; tournamentEvent advances it and wraps it to 0.
     */
    public static int turnIndex;
    /**
     * Action requested by tournamentEvent, 4 or 14; once non-zero it also stops update's op loop
     * in mode 2.
     */
    public static int nextAction;
    /**
     * When set, the next wrap of turnIndex finishes mode 2 play with action 4.
     */
    public static boolean finalRound;
    /**
     * Mode 2 seats still in play; updateActive benches a seat that is false, and isTurnOver
     * reports it for the current turn.
     */
    public static boolean[] standing;
    /**
     * Milliseconds accumulated by update in mode 2 once a phase is set.
     */
    public static int tickTotal;
    public static int lastTurn;
    /**
     * Human hand total after the previous hit, so a later hit landing on 18 to 20 can earn a
     * bonus; stand and bust reset it.
     */
    private int lastTotal;
    private boolean notified;
    /**
     * Whether the human's last hit or split matched getAdvice; adviceBusts counts busts while that
     * held.
     */
    private boolean followedAdvice;
    private int adviceBusts;
    /**
     * Milliseconds played since the betting phase began; computePoints turns it into points.
     */
    private int playTime;
    /**
     * Bonus points built up during a round from hits, naturals and results, clipped to 0..100 by
     * computePoints.
     */
    private int earned;
    public int points;
    /**
     * Running card count: +1 for ranks 2 to 6, 0 for 7 to 9, -1 for tens, pictures and aces,
     * cleared by the op queued on reshuffle. Style 4 computer seats size bets by it.
     */
    public int runningCount;
    /**
     * Hint text waiting to be shown; set together with nextState 10.
     */
    public String pendingMessage;
    /**
     * Whether the bust hint has already been shown at this table.
     */
    private boolean hintShown;
    /**
     * Percent rates by variant: [0] the profit on a normal win, [1] on a paid natural, [2] on
     * insurance. With row 0 a 10 chip win returns (100 + 100) * 10 / 100 = 20 chips.
     */
    public static final int[][] payoutTable = {{100, 500, 200}, {100, 150, 200}};
    /**
     * Receives every op executeOp runs, after its effect and before afterOp.
     */
    public static GameView observer;
    /**
     * Index of the next op to run; only clearQueue and load move it back.
     */
    private int queueHead;
    /**
     * Number of ops queued since the last clear; ops from queueHead up to queueTail are pending.
     */
    private int queueTail;
    /**
     * Pending ops as packed ints, grown by doubling in enqueue.
     */
    private int[] queue;
    private int queueLength;
    /**
     * Current phase, -1 until the first phase op runs; update, confirm and handleInput switch on
     * it, and the end op moves it to kind + 1.
     */
    public int kind = -1;
    public int playerCount;
    /**
     * Seat being acted on, -1 for the dealer; cursorCol picks which of its up to two hands.
     */
    public int cursorRow;
    public int cursorCol;
    /**
     * Seat the human controls; bets, hints and stats follow it.
     */
    public int humanSeat;
    /**
     * Cards per slot and hand, indexed [1 + slot][hand] so the dealer, slot -1, sits at 0. Each
     * hand is a stack: an int[1][] whose [0][0] holds its size.
     */
    private int[][][][] handCards;
    /**
     * Cached total of each hand, refreshed after the deal and each hit.
     */
    private int[][] handTotals;
    /**
     * Number of hands per slot: 0 until dealt, 1 after the deal, 2 after a split.
     */
    private int[] handCounts;
    /**
     * Stake each owner has put on each seat's hands, indexed [owner][seat][hand]; owners may back
     * other seats.
     */
    private int[][][] stakes;
    /**
     * Settled profit per stake: negative for a loss, and 0 until paid or for a push.
     */
    private int[][][] payouts;
    /**
     * Whether an owner has staked on that seat and hand; payouts and results only count flagged
     * entries.
     */
    private boolean[][][] staked;
    /**
     * Insurance per seat: the amount paid in, and after settlement the profit or the negative
     * loss.
     */
    private int[] insurance;
    /**
     * Live chips per seat at this table; stakes and insurance come out of it and wins go back in.
     */
    private int[] chips;
    /**
     * The shoe; each card holds its rank in the low four bits and its suit times 16 above them.
     */
    private int[] deck;
    /**
     * Index of the next card to draw.
     */
    private int deckTop;
    /**
     * Draw index from which a reshuffle is flagged.
     */
    private int reshuffleAt;
    /**
     * Set by drawCard past reshuffleAt and acted on when the settlement phase starts, so the shoe
     * is not reshuffled in the middle of a round.
     */
    private boolean reshuffleNeeded;
    /**
     * Row of payoutTable in use; mode 0 reads it from the level, other modes use 0.
     */
    private int variant;
    /**
     * 0 or 1, copied from tableRule by setup.
     */
    public int tableStyle;

    /**
     * Starts with a 32-op queue, an eight-int tween buffer and no double or split target; seats,
     * hands and chips are built only by setup or load.
     */
    public Blackjack() {
        queue = new int[32];
        queueLength = 0;
        queueHead = 0;
        queueTail = 0;
        view = GameScreen.mainSession;
        cardPicker = GameScreen.activeSession;
        betTween = new int[8];
        targetRow = -1;
        targetCol = -1;
    }

    /**
     * Loads level tables only once GameScreen.unitData exists: index 0 to 3 use resources 6 to 9
     * with labels 11 to 14, and 4 uses 5 with 10. It then resets stage and currentRule. For index
     * 4, or without newLevel, the unlock counts are left unchanged.
     */
    public static final void loadLevel(int index, boolean newLevel) {
        if (GameScreen.unitData != null) {
            switch (index) {
                case 0:
                    levelData = (int[][]) GameScreen.loadResourceObject(6);
                    labels = (String[]) GameScreen.loadResourceObject(11);
                    break;
                case 1:
                    levelData = (int[][]) GameScreen.loadResourceObject(7);
                    labels = (String[]) GameScreen.loadResourceObject(12);
                    break;
                case 2:
                    levelData = (int[][]) GameScreen.loadResourceObject(8);
                    labels = (String[]) GameScreen.loadResourceObject(13);
                    break;
                case 3:
                    levelData = (int[][]) GameScreen.loadResourceObject(9);
                    labels = (String[]) GameScreen.loadResourceObject(14);
                    break;
                case 4:
                    levelData = (int[][]) GameScreen.loadResourceObject(5);
                    labels = (String[]) GameScreen.loadResourceObject(10);
                    break;
                default:
                    break;
            }
            stage = 0;
            currentRule = GameScreen.unitData[index];
            if (index != 4 && newLevel) {
                // A finished career sets both counts to 65535 and returns before the level's own
                // count is applied.
                if (careerComplete) {
                    unlockedLevels = 65535;
                    claimedLevels = 65535;
                    return;
                }
                // Otherwise the level's own unlock count applies and nothing is claimed yet.
                unlockedLevels = currentRule[1];
                claimedLevels = 0;
            }
        }
    }

    /**
     * Builds a table for the current mode and stage: seats, bet limits, opponent ids and styles,
     * carried chip totals, a fresh shoe and hands, then starts round 1 through startRound. mode
     * and stage, and for mode 1 levelData and currentRule, must already be set.
     */
    public final void setup() {
        // Four packs unless the mode 1 goal is 8, which uses three.
        int packs = 4;
        // Minimum carried chips each seated player is topped up to.
        int floorChips = 0;
        // The human's start is normally the whole bankroll; a negative mode 0 start value replaces
        // it.
        int playerStart = bankroll;
        tableStyle = tableRule;
        if (mode == 0) {
            variant = GameScreen.levelData[stage][0];
            minBet = GameScreen.levelData[stage][4];
            maxBet = GameScreen.levelData[stage][5];
            betUnit = minBet;
            playerCount = 6;
            cardIndex = new int[playerCount];
            strategy = new int[playerCount];
            // The high byte of GameView.seatLayout for this seat count names the human's seat.
            humanSeat = GameView.seatLayout[playerCount - 1] >> 8;
            for (int i = 0; i < playerCount; i++) {
                if (i == humanSeat) {
                    cardIndex[i] = -1;
                    strategy[i] = -1;
                } else {
                    // Draws random ids 0 to 7 until this one differs from every earlier seat; the
                    // human's -1 never clashes with them.
                    boolean unique;
                    do {
                        cardIndex[i] = MathUtil.abs(BaseScreen.random.nextInt()) % 8;
                        unique = true;
                        for (int j = 0; j < i; j++) {
                            unique &= cardIndex[j] != cardIndex[i];
                        }
                    } while (!unique);
                    // Every computer seat in mode 0 plays style 3.
                    strategy[i] = 3;
                }
            }
            // A negative value both sets the floor and fixes the human's start: -300 gives
            // floorChips 300 and playerStart 300, while 300 gives only the floor.
            int startValue = GameScreen.levelData[stage][7];
            floorChips = MathUtil.abs(startValue);
            if (startValue < 0) {
                playerStart = -startValue;
            }
        } else if (mode == 1) {
            variant = 0;
            minBet = currentRule[2];
            maxBet = currentRule[3];
            betUnit = minBet;
            // One seat per listed computer player plus the human, capped at six.
            playerCount = MathUtil.min(levelData[stage][3] + 1, 6);
            hintShown = false;
            cardIndex = new int[playerCount];
            strategy = new int[playerCount];
            humanSeat = GameView.seatLayout[playerCount - 1] >> 8;
            // Opponent ids are packed four bits each, highest nibble first, and taken in seat
            // order skipping the human: packed 0x31000 gives the first opponent id 3 and the
            // second id 1. A value of -1 leaves every seat with id -1 and style -1.
            int packed = levelData[stage][4];
            int shift = 0;
            for (int i = 0; i < playerCount; i++) {
                if (i != humanSeat && packed != -1) {
                    int id = packed >> (4 - shift++) * 4 & 0xf;
                    cardIndex[i] = id;
                    // The opponent's play style comes from column 1 of that player's
                    // GameScreen.stageData row.
                    strategy[i] = GameScreen.stageData[id][1];
                } else {
                    cardIndex[i] = -1;
                    strategy[i] = -1;
                }
            }
            floorChips = currentRule[4];
            if (levelData[stage][0] == 8) {
                packs = 3;
            }
        } else if (mode == 2) {
            // Mode 2 seats stage players with style -1, the first at seat 0, each with a distinct
            // random id and 500 chips; bets are fixed at 10 to 50.
            variant = 0;
            tableStyle = 1;
            minBet = 10;
            maxBet = 50;
            betUnit = minBet;
            playerCount = stage;
            humanSeat = 0;
            cardIndex = new int[playerCount];
            strategy = new int[playerCount];
            MathUtil.fillInt(strategy, -1);
            for (int i = 0; i < playerCount; i++) {
                boolean unique;
                do {
                    cardIndex[i] = MathUtil.abs(BaseScreen.random.nextInt()) % 8;
                    unique = true;
                    for (int j = 0; j < i; j++) {
                        unique &= cardIndex[j] != cardIndex[i];
                    }
                } while (!unique);
            }
            floorChips = 500;
        }
        // Tops up every seated player's carried chips to the floor, adding the same amount to
        // slotLevels: 120 chips with a floor of 200 adds 80 to both.
        if (mode != 2) {
            for (int i = 0; i < 15; i++) {
                int current;
                if ((current = slotScores[i]) < floorChips && isSeated(i)) {
                    int missing = floorChips - current;
                    slotScores[i] += missing;
                    slotLevels[i] += missing;
                }
            }
        }
        // Each computer opponent also gets enough to bet the minimum every round: 10 rounds at
        // minBet 5 lifts it to at least 50. Only slotScores rises here.
        if (mode != 2) {
            int rounds;
            if (mode == 1) {
                rounds = levelData[stage][1];
            } else {
                rounds = GameScreen.levelData[stage][3];
            }
            for (int i = 0; i < playerCount; i++) {
                if (i != humanSeat) {
                    int id = getCardIndex(i);
                    if (slotScores[id] < rounds * minBet) {
                        slotScores[id] = rounds * minBet;
                    }
                }
            }
        }
        // On goal 9 tables the human is seated with at least the floor, refilling bankroll if
        // needed.
        if (isSpecialRound() && bankroll < floorChips) {
            bankroll = floorChips;
            playerStart = floorChips;
        }
        startChips = new int[playerCount];
        chips = new int[playerCount];
        if (mode == 2) {
            MathUtil.fillInt(chips, floorChips);
            MathUtil.fillInt(startChips, floorChips);
        } else {
            // The human starts with the smaller of bankroll and playerStart; computer seats start
            // with their whole carried total.
            for (int i = 0; i < playerCount; i++) {
                if (i == humanSeat) {
                    chips[i] = MathUtil.min(bankroll, playerStart);
                    startChips[i] = chips[i];
                } else {
                    int id = cardIndex[i];
                    chips[i] = slotScores[id];
                    startChips[i] = slotScores[id];
                }
            }
        }
        // New shoe, no pending reshuffle, empty hands and zeroed counters; the view resets before
        // startRound queues the first op.
        shuffleDeck(packs);
        reshuffleNeeded = false;
        initHands();
        bestStreak = 0;
        streakCount = 0;
        round = 0;
        bets = new int[playerCount];
        active = new boolean[playerCount];
        lastBet = new int[playerCount];
        winRate = new int[playerCount];
        sampleCount = 0;
        wonLast = new boolean[playerCount];
        lastTotal = 0;
        notified = false;
        runningCount = 0;
        view.reset();
        startRound();
        // Mode 2 makes this table the checkpoint, marks every seat standing and requests state 12
        // before returning.
        if (mode == 2) {
            nextState = 12;
            savedState = null;
            scratchState = null;
            checkpoint = this;
            finalRound = false;
            standing = new boolean[playerCount];
            MathUtil.fillBool(standing, true);
            return;
        }
        // Outside mode 2 no checkpoint copies exist.
        savedState = null;
        scratchState = null;
        checkpoint = null;
    }

    /**
     * Copies one table into another by writing the source's section 0 into memory and loading it
     * into target, so target also replaces its hands, queue and view state, and the statics mode
     * and stage are rewritten with the same values. On an IOException it sets state 13 on the
     * source and returns false.
     */
    public static final boolean copyState(Blackjack source, Blackjack target) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            source.save(out, 0);
            out.close();
            byte[] data = buffer.toByteArray();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            target.load(in, 0);
            in.close();
            return true;
        } catch (IOException e) {
            source.nextState = 13;
            return false;
        }
    }

    /**
     * Clears the op queue and queues the start op, so the next update begins a new betting phase.
     * The previous round is judged before round is bumped, so checkRoundResult sees the round just
     * finished.
     */
    public final void startRound() {
        if (mode == 2) {
            turnIndex = 0;
        }
        clearQueue();
        queueStart();
        view.startRound();
        if (round > 0) {
            checkRoundResult();
        }
        round++;
        // The first round of mode 2 leaves replay and asks the caller for state 14.
        if (mode == 2 && round == 1) {
            replaying = false;
            nextState = 14;
        }
    }

    /**
     * Advances the table by one frame and returns a code: a pending nextState, 255 while the view
     * animates, a request from the phase handlers such as 6 for insurance or 7 and 8 for matching
     * a double or split, otherwise 0. Queued ops are drained first; phase logic runs only when the
     * queue is empty.
     */
    public final int update(int keyState, int elapsed) {
        // Time counts only once a phase has been set.
        if (kind != -1) {
            playTime += elapsed;
            if (mode == 2) {
                tickTotal += elapsed;
            }
        }
        // Runs queued ops back to back until one animates, sets nextState or empties the queue; in
        // mode 2 a requested action also stops the loop so the caller can act on it.
        while (hasPending() && !view.isAnimating() && nextState == 0) {
            processNext();
            idleTime = 0;
            if (mode == 2 && nextAction != 0) {
                break;
            }
        }
        // State 12 waits until animations end; any other state returns at once and is cleared so
        // it is reported once.
        if (nextState != 0 && (nextState != 12 || !view.isAnimating())) {
            int state = nextState;
            nextState = 0;
            return state;
        }
        view.update(elapsed);
        if (view.isAnimating()) {
            return 255;
        }
        int result = 0;
        // With no ops pending, the current phase decides the next step; most branches end by
        // queueing the end op that advances kind.
        if (!hasPending()) {
            switch (kind) {
                // Betting: a computer seat bets, side-bets and passes the cursor on; the human's
                // bet follows a held-key tween instead.
                case 1:
                    if (!isHuman(cursorRow)) {
                        int bet = chooseAiBet(cursorRow);
                        aiSideBets(cursorRow, bet);
                        nextSeat();
                        return result;
                    }
                    // The cap is chips minus the other pending bets: 100 chips with 30 bet in
                    // total, 10 of it on this seat, allows 80 here.
                    if (isActive(selectedHand) && MathUtil.isTweening(betTween)) {
                        MathUtil.updateTween(betTween, elapsed);
                        bets[selectedHand] = MathUtil.getTweenValue(betTween);
                        boolean rising = betTween[3] > 0;
                        int available = getChips(humanSeat) - totalBets() + bets[selectedHand];
                        clampBet(selectedHand, available, rising);
                    }
                    return result;
                case 2:
                    placeBets();
                    break;
                // Insurance is offered only when the dealer's visible card is an ace. Computer
                // seats decide first; then 6 asks the human if active and able to pay half the own
                // stake, otherwise the phase ends.
                case 7:
                    {
                        if (!dealerShowsAce()) {
                            break;
                        }
                        for (int i = 0; i < playerCount; i++) {
                            if (i != humanSeat) {
                                considerInsurance(i);
                            }
                        }
                        boolean enough = getChips(humanSeat) >= getStake(humanSeat, humanSeat, 0) / 2;
                        if (isActive(humanSeat) && enough) {
                            return 6;
                        }
                        queueEnd();
                        return result;
                    }
                // Play phase: a natural or a 21 stands automatically, a bust moves on, and a
                // computer seat chooses. The extra op queued before each stand has no case in
                // executeOp but still reaches the observer and afterOp.
                case 10:
                    if (isBlackjack(cursorRow)) {
                        enqueue(28311552);
                        queueStand();
                    } else {
                        int total;
                        if ((total = getTotal(cursorRow, cursorCol)) == 21) {
                            enqueue(469762048);
                            queueStand();
                        } else if (total > 21) {
                            queueBust();
                        } else if (!isHuman(cursorRow)) {
                            // May return 7 or 8 when the computer's double or split lets the human
                            // match it.
                            result = playAiHand();
                        }
                    }
                    if (mode == 2 && replaying) {
                        return result;
                    }
                    // On the human's turn focus starts on the first option; elsewhere it is -1 so
                    // no option is highlighted.
                    if (isPlayerTurn()) {
                        if (focus == -1) {
                            focus = 0;
                        }
                        return result;
                    }
                    focus = -1;
                    return result;
                // Dealer phase: one decision per empty queue, and only once the card picker stops
                // moving.
                case 11:
                    if (!cardPicker.isMoving()) {
                        playDealer();
                    }
                    return result;
                case 12:
                    break;
                default:
                    return result;
            }
            queueEnd();
        }
        return result;
    }

    /**
     * Answer to code 6 from update: a yes queues insurance at half the human's stake, and either
     * way the insurance phase ends.
     */
    public final void answerInsurance(boolean accept) {
        if (accept) {
            queueInsurance(humanSeat);
        }
        queueEnd();
    }

    /**
     * Before late action getVisibleTotal shows only the up card, so 11 means an ace; mode 2 never
     * offers insurance.
     */
    private boolean dealerShowsAce() {
        if (getVisibleTotal(-1, 0) == 11 && mode != 2) {
            return true;
        }
        return false;
    }

    /**
     * Clears every pending bet except the human's own, then reclamps in seat order against a
     * shrinking budget so the total stays within the human's chips.
     */
    private void resetBets() {
        int own = bets[humanSeat];
        MathUtil.fillInt(bets, 0);
        bets[humanSeat] = own;
        int available = getChips(humanSeat);
        for (int i = 0; i < playerCount; i++) {
            clampBet(i, available, false);
            available -= bets[i];
        }
        selectedHand = humanSeat;
        focus = -1;
    }

    /**
     * Judges the round just finished and sets nextState: 4 when the goal is met, 2 when the human
     * cannot cover minBet and the goal does not forgive it, 3 when the last round ends with the
     * goal unmet, 1 otherwise. Mode 2 stops at 1.
     */
    private void checkRoundResult() {
        int goal = -1;
        int target = -1;
        int rounds = -1;
        int start = -1;
        int rank = getRank(humanSeat);
        if (mode == 1) {
            goal = levelData[stage][0];
            target = levelData[stage][2];
            rounds = levelData[stage][1];
            start = getStartChips(humanSeat);
        } else if (mode == 0) {
            goal = GameScreen.levelData[stage][1];
            target = GameScreen.levelData[stage][2];
            rounds = GameScreen.levelData[stage][3];
            start = getStartChips(humanSeat);
        }
        // gain is chips over the table start; it stays 0 in mode 2, where start remains -1.
        int gain = 0;
        if (start >= 0) {
            gain = getChips(humanSeat) - start;
        }
        nextState = 1;
        if (mode == 2) {
            return;
        }
        // Going broke still wins goal 0 on the last round in mode 1 or on any round in mode 0, and
        // goal 6 in mode 0.
        if (chips[humanSeat] < minBet) {
            if (goal == 0 && (mode == 0 || rounds == round)) {
                nextState = 4;
                return;
            }
            if (goal == 6 && mode == 0) {
                nextState = 4;
                return;
            }
            nextState = 2;
            return;
        }
        // Early wins: a streak reaching target for goal 6 outside mode 0, a gain reaching target
        // for goals 3, 5 and 8, or the target player broke while the human can still bet for goal
        // 4. Starting with 100 and holding 160 meets goal 3 with target 50.
        if (goal == 6 && mode != 0 && bestStreak >= target || goal == 3 && gain >= target || goal == 5 && gain >= target || goal == 8 && gain >= target
                || goal == 4 && getChips(seatOf(target)) < minBet && getChips(humanSeat) >= minBet) {
            nextState = 4;
            return;
        }
        // On the last round goals 0, 7 and 9 need only survival, 1 and 2 a rank at or above
        // target, 4 more profit than the target player or that player broke, and 6 the streak,
        // which mode 0 does not require.
        if (round == rounds) {
            if (goal == 7 || goal == 0 || goal == 9 || goal == 1 && rank <= target || goal == 2 && rank <= target
                    || goal == 4 && (gain > getProfit(seatOf(target)) || getChips(seatOf(target)) <= 0 && getChips(humanSeat) > 0)
                    || goal == 6 && (mode == 0 || mode != 0 && bestStreak >= target)) {
                nextState = 4;
                return;
            }
            nextState = 3;
        }
    }

    /**
     * Turns each non-zero pending bet into a stake from the human, skipping seats the level
     * forbids.
     */
    private void placeBets() {
        for (int i = 0; i < playerCount; i++) {
            if (bets[i] > 0 && canBetOn(humanSeat, i)) {
                queueStake(humanSeat, i, 0, bets[i]);
            }
        }
    }

    /**
     * True when GameScreen.randomInt(100) falls below percent.
     */
    private static boolean chance(int percent) {
        if (GameScreen.randomInt(100) < percent) {
            return true;
        }
        return false;
    }

    /**
     * Bets 5 percent of available, snapped; after a win on its own hand it raises to one and a
     * half times the last bet, capped at maxBet and not below the 5 percent base. With 400
     * available and a 10 to 50 range in steps of 10 the base is 20, and after a won 20 it becomes
     * 30.
     */
    private int aiBetAmount(int seat, int available) {
        int base = snapBet(available * 5 / 100, minBet, maxBet, betUnit);
        if (wonLast[seat]) {
            return snapBet(MathUtil.min(3 * lastBet[seat] / 2, maxBet), base, maxBet, betUnit);
        }
        return snapBet(base, base, maxBet, betUnit);
    }

    /**
     * Returns the largest low + k * unit not above amount clipped to the limits, and not below the
     * lower limit: amount 37 with limits 10 and 50 in steps of 10 gives 30, and amount 3 gives 10.
     * Swapped limits are reordered first.
     */
    private static int snapBet(int amount, int min, int max, int unit) {
        int first = min;
        int low = MathUtil.min(min, max);
        int high = MathUtil.max(first, max);
        int limit = MathUtil.max(low, MathUtil.min(high, amount));
        int bet;
        for (bet = low; bet + unit <= limit && bet + unit <= high; bet += unit) {}
        return bet;
    }

    /**
     * Chooses and queues a computer seat's own bet from the chips left after reserving minBet for
     * each remaining round plus one; inactive seats bet 0.
     */
    private int chooseAiBet(int seat) {
        if (!isActive(seat)) {
            return 0;
        }
        int style = strategy[seat];
        int bet = 0;
        int reserve = roundsLeft() + 1;
        int available = MathUtil.max(0, getChips(seat) - reserve * minBet);
        switch (style) {
            case 0:
            case 1:
            case 2:
            case 3:
                bet = aiBetAmount(seat, available);
                break;
            // Style 4 bets a share of available set by runningCount: 20 percent at 6 or more, 15
            // at 3 to 5, 7 at 0 to 2, 5 at -1 or -2, 2 below that. With 200 available and a count
            // of 4 it asks snapBet for 30, which stays 30 with a 10 to 50 range in steps of 10.
            case 4:
                {
                    int count;
                    int percent;
                    if ((count = runningCount) >= 6) {
                        percent = 20;
                    } else if (count != 3 && count != 4 && count != 5) {
                        if (count != 2 && count != 1 && count != 0) {
                            if (count != -1 && count != -2) {
                                percent = 2;
                            } else {
                                percent = 5;
                            }
                        } else {
                            percent = 7;
                        }
                    } else {
                        percent = 15;
                    }
                    bet = snapBet(percent * available / 100, minBet, maxBet, betUnit);
                    break;
                }
            default:
                break;
        }
        if (bet > 0) {
            queueBet(bet);
        }
        return bet;
    }

    /**
     * Rounds still to play after the current one by the level's round count; 0 in mode 2 and never
     * negative.
     */
    private int roundsLeft() {
        int rounds;
        if (mode == 0) {
            rounds = GameScreen.levelData[stage][3];
        } else {
            if (mode != 1) {
                return 0;
            }
            rounds = levelData[stage][1];
        }
        return MathUtil.max(0, rounds - round);
    }

    /**
     * Only style 2 insures, with a 75 percent chance, and only if active and able to pay half its
     * own stake after keeping minBet for each remaining round.
     */
    private void considerInsurance(int seat) {
        int available = getChips(seat) - roundsLeft() * minBet;
        boolean enough = available >= getStake(seat, seat, 0) / 2;
        if (isActive(seat) && enough) {
            boolean take = false;
            switch (strategy[seat]) {
                case 0:
                case 1:
                case 3:
                case 4:
                    take = false;
                    break;
                case 2:
                    take = chance(75);
                    break;
                default:
                    break;
            }
            if (take) {
                queueInsurance(seat);
            }
        }
    }

    public final boolean isActive(int seat) {
        if (seat >= 0 && seat < playerCount && active[seat]) {
            return true;
        }
        return false;
    }

    /**
     * When betting starts a seat plays if it can cover minBet and may stake on itself; in mode 2 a
     * seat that is no longer standing sits out.
     */
    private void updateActive() {
        for (int i = 0; i < playerCount; i++) {
            if (mode == 2 && !standing[i]) {
                active[i] = false;
            } else {
                active[i] = getChips(i) >= minBet && canBetOn(i, i);
            }
        }
    }

    /**
     * Lets a computer seat back other active seats with what is left after its own bet and
     * reserve, spending at most its own bet in total. The scan starts at a random seat and does
     * not wrap, so seats before it get nothing that round.
     */
    private void aiSideBets(int seat, int ownBet) {
        int reserve = roundsLeft() + 1;
        int available = MathUtil.max(0, getChips(seat) - reserve * minBet);
        int spare;
        if ((spare = available - ownBet) < minBet) {
            return;
        }
        // Style bias on the side-bet chance: style 2 much more eager, styles 3 and 4 less.
        int bias = 0;
        switch (strategy[seat]) {
            case 0:
                bias = 0;
                break;
            case 1:
                bias = 0;
                break;
            case 2:
                bias = 50;
                break;
            case 3:
                bias = -10;
                break;
            case 4:
                bias = -20;
                break;
            default:
                break;
        }
        int start = GameScreen.randomInt(playerCount);
        int budget = MathUtil.min(ownBet, spare);
        for (int i = start; i < playerCount; i++) {
            if (budget < minBet) {
                return;
            }
            if (i != seat && isActive(i)) {
                // The chance rises with the target's recent win rate and with targets of style 3
                // or 4, and the stake is that same percent of the budget. A budget of 20, bias 50,
                // a win rate of 40 and a style 4 target give 105, and snapBet(21) gives 20.
                int percent = 5 + bias + winRate[i];
                int other;
                if ((other = strategy[i]) == 3) {
                    percent += 5;
                } else if (other == 4) {
                    percent += 10;
                }
                int amount;
                if (chance(percent) && (amount = snapBet(percent * budget / 100, minBet, maxBet, betUnit)) > 0) {
                    queueStake(seat, i, 0, amount);
                    budget -= amount;
                }
            }
        }
    }

    /**
     * Called once per empty queue in the dealer phase: a bust ends the round, under 17 draws, and
     * 17 or more stands, soft totals included because scoreHand keeps an ace at 11 while it fits.
     * The stand op then leads through queueNextHand to the end op.
     */
    private void playDealer() {
        int total;
        if ((total = getTotal(-1, 0)) > 21) {
            queueRoundEnd();
            return;
        }
        if (total < 17) {
            queueHit();
            return;
        }
        queueStand();
    }

    /**
     * Picks an action for the computer seat under the cursor by its style and queues it; returns 7
     * or 8 when its double or split touches a hand the human has staked on, so update can offer
     * the match.
     */
    private int playAiHand() {
        int result = 0;
        int style = strategy[cursorRow];
        int choice = -1;
        int total = getTotal(cursorRow, cursorCol);
        // Values (a picture is a ten, an ace 11); a hand that took a card is no pair.
        int dealerCard = cardValue(getCardAt(-1, 0, 0), true);
        int first = cardValue(getCardAt(cursorRow, cursorCol, 0), true);
        int second = getCardCount(cursorRow, cursorCol) == 2 ? cardValue(getCardAt(cursorRow, cursorCol, 1), true) : 0;
        // Style 0 follows the advice only for doubles and splits and otherwise hits below 17;
        // style 1 hits only below 12; style 2 also doubles or splits half the time below 18 when
        // allowed; styles 3 and 4 follow the advice as it is.
        switch (style) {
            case 0:
                if ((choice = adviseAction(dealerCard, first, second, total)) != 2 && choice != 3) {
                    if (total < 17) {
                        choice = 0;
                    } else {
                        choice = 1;
                    }
                }
                break;
            case 1:
                if (total < 12) {
                    choice = 0;
                    break;
                }
                choice = 1;
                break;
            case 2:
                if ((choice = adviseAction(dealerCard, first, second, total)) != 2 && choice != 3) {
                    if (total < 18) {
                        if (canDouble()) {
                            choice = chance(50) ? 2 : 0;
                        } else if (canSplit()) {
                            choice = chance(50) ? 3 : 0;
                        } else {
                            choice = 0;
                        }
                    } else {
                        choice = 1;
                    }
                }
                break;
            case 3:
                if (tableStyle == 0) {
                    choice = adviseAction(dealerCard, first, second, total);
                    break;
                }
                choice = adviseAction(dealerCard, first, second, total);
                break;
            case 4:
                choice = adviseAction(dealerCard, first, second, total);
                break;
            default:
                break;
        }
        // A seat that has already split may only hit or stand.
        if (getHandCount(cursorRow) >= 2 && choice >= 2) {
            choice = 0;
        }
        // A double with no chips left becomes a plain hit; either way every seat is checked so a
        // human stake on that hand can be matched.
        if (choice == 2) {
            if (getChips(cursorRow) > 0) {
                queueDouble();
            } else {
                queueHit();
            }
            int row = cursorRow;
            int col = cursorCol;
            for (int i = 0; i < playerCount; i++) {
                result |= markDouble(i, row, col);
            }
        } else if (choice == 3) {
            if (getChips(cursorRow) > 0) {
                queueSplit();
            } else if (total < 17) {
                queueHit();
            } else {
                queueStand();
            }
            int col = getHandCount(cursorRow) - 1;
            for (int i = 0; i < playerCount; i++) {
                result |= markSplit(i, cursorRow, col);
            }
        }
        // A double or a split queues its own cards, so only a hit or a stand is queued here.
        if (choice == 1) {
            queueStand();
        } else if (choice == 0) {
            queueHit();
        }
        return result;
    }

    /**
     * Returns 7 and records the hand when the seat is the human's, holds chips and has a stake on
     * that hand; otherwise 0.
     */
    private int markDouble(int seat, int row, int col) {
        int result = 0;
        if (getChips(seat) > 0 && hasStake(seat, row, col) && seat == humanSeat) {
            this.targetRow = row;
            this.targetCol = col;
            result = 7;
        }
        return result;
    }

    /**
     * Like markDouble, but returns 8 for a split.
     */
    private int markSplit(int seat, int row, int col) {
        int result = 0;
        if (getChips(seat) > 0 && hasStake(seat, row, col) && seat == humanSeat) {
            this.targetRow = row;
            this.targetCol = col;
            result = 8;
        }
        return result;
    }

    /**
     * Answer to code 7: a yes adds a second stake equal to the human's current stake on the
     * recorded hand, and nothing happens when that stake is 0.
     */
    public final void confirmDouble(boolean accept) {
        if (accept) {
            int row = this.targetRow;
            int col = this.targetCol;
            int stake;
            if ((stake = getStake(humanSeat, row, col)) > 0) {
                queueStake(humanSeat, row, col, stake);
            }
        }
    }

    /**
     * Answer to code 8: a yes matches the human's stake on the hand being split.
     */
    public final void confirmSplit(boolean accept) {
        if (accept) {
            int row = this.targetRow;
            int col = this.targetCol;
            int stake;
            if ((stake = getStake(humanSeat, row, col)) > 0) {
                // The matched side bet goes on the new hand, which the queued split makes.
                queueStake(humanSeat, row, col + 1, stake);
            }
        }
    }

    /**
     * Advice for a hand: 0 hit, 1 stand, 2 double, 3 split, read from comboTable for the listed
     * two-card starts and from handTable for other totals of 8 to 17. Totals below 8 hit and above
     * 17 stand. A second card of 0 means no pair test can match.
     */
    private static int adviseAction(int dealerCard, int firstCard, int secondCard, int total) {
        int dealer = dealerCard;
        int first = firstCard;
        int second = secondCard;
        // Aces count 1 from here on for the column and the pair tests, and pictures count 10, so a
        // dealer ace picks column 0.
        if (dealer == 11) {
            dealer = 1;
        }
        if (first == 11) {
            first = 1;
        }
        if (second == 11) {
            second = 1;
        }
        int dealerValue = MathUtil.min(10, dealer);
        int firstValue = MathUtil.min(10, first);
        int secondValue = MathUtil.min(10, second);
        int action = -1;
        int row = -1;
        // An ace counts 1 here: the rows of an ace with an eight, seven, six or ace come first,
        // then the pairs from 10-10 down to 2-2.
        if (firstValue == 1 && secondValue == 8) {
            row = 0;
        } else if (firstValue == 1 && secondValue == 7) {
            row = 1;
        } else if (firstValue == 1 && secondValue == 6) {
            row = 2;
        } else if (firstValue == 1 && secondValue == 1) {
            row = 3;
        } else if (firstValue == 10 && secondValue == 10) {
            row = 4;
        } else if (firstValue == 9 && secondValue == 9) {
            row = 5;
        } else if (firstValue == 8 && secondValue == 8) {
            row = 6;
        } else if (firstValue == 7 && secondValue == 7) {
            row = 7;
        } else if (firstValue == 6 && secondValue == 6) {
            row = 8;
        } else if (firstValue == 5 && secondValue == 5) {
            row = 9;
        } else if (firstValue == 4 && secondValue == 4) {
            row = 10;
        } else if (firstValue == 3 && secondValue == 3) {
            row = 11;
        } else if (firstValue == 2 && secondValue == 2) {
            row = 12;
        } else if (total <= 17 && total >= 8) {
            action = handTable[total - 8][dealerValue - 1];
        } else if (total < 8) {
            action = 0;
        } else {
            action = 1;
        }
        // A matched two-card start overrides the total.
        if (row != -1) {
            action = comboTable[row][dealerValue - 1];
        }
        return action;
    }

    /**
     * Handles the confirm key by phase. In betting it stakes the human's bets in mode 2, or
     * elsewhere passes the cursor on once a bet exists and returns state 5 when none does; in the
     * play phase it carries out the focused option.
     */
    public final void confirm() {
        switch (kind) {
            case 1:
                // Mode 2 betting: if the current turn's seat is the first still standing, betting
                // just ends; otherwise that turn's bets are staked and play jumps straight to that
                // seat with the check op queued.
                if (mode == 2) {
                    if (isFirstStanding()) {
                        queueEnd();
                        return;
                    }
                    placeBets();
                    queueSetPhase(10, turnIndex);
                    enqueue(318767104);
                    return;
                }
                // Outside mode 2 nothing happens unless the cursor is on the human.
                if (isPlayerTurn()) {
                    if (hasBets()) {
                        nextSeat();
                        return;
                    }
                    nextState = 5;
                    return;
                }
                break;
            case 4:
                view.signal(262144);
                return;
            case 5:
                GameView.advance();
                return;
            case 10:
                {
                    // An open popup or card picker is closed and redrawn first.
                    if (GameView.hasPopup() || cardPicker.isOpen()) {
                        cardPicker.close();
                        cardPicker.markDirty();
                    }
                    int total = getTotal(humanSeat, cursorCol);
                    // Acts only on the human's turn with no animation, a total under 21 and no
                    // pending ops; a confirm on another seat's turn sends the view a signal
                    // instead.
                    if (isPlayerTurn() && !view.isAnimating() && total < 21) {
                        if (!hasPending()) {
                            int choice = clampFocus();
                            // On a goal 9 table a choice against the hint shows advice through
                            // state 10, and the action is not taken.
                            if (isSpecialRound()) {
                                pendingMessage = adviceHint(choice, levelData[stage][2]);
                                if (pendingMessage != null) {
                                    nextState = 10;
                                    return;
                                }
                            }
                            switch (choice) {
                                case 0:
                                    recordChoice(0);
                                    queueHit();
                                    return;
                                case 1:
                                    recordChoice(1);
                                    queueStand();
                                    return;
                                // A double or split also records the target hand through
                                // markDouble or markSplit.
                                case 2:
                                    recordChoice(2);
                                    queueDouble();
                                    for (int i = 0; i < playerCount; i++) {
                                        markDouble(i, humanSeat, cursorCol);
                                    }
                                    break;
                                case 3:
                                    // After a split the focus moves back one option.
                                    recordChoice(3);
                                    queueSplit();
                                    focusPrevious();
                                    for (int i = 0; i < playerCount; i++) {
                                        markSplit(i, humanSeat, cursorCol);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            return;
                        }
                        break;
                    }
                    if (isOtherPlayer()) {
                        view.signal(327680);
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * True when turnIndex is the lowest seat still standing: with standing {false, true, true} it
     * holds only for turnIndex 1.
     */
    public final boolean isFirstStanding() {
        int i = 0;
        while (i < playerCount) {
            if (!standing[i]) {
                i++;
                continue;
            }
            if (i == turnIndex) {
                return true;
            }
            break;
        }
        return false;
    }

    /**
     * For hits and splits it notes whether the choice matched getAdvice; a stand or double clears
     * both that flag and the advice bust count.
     */
    private void recordChoice(int choice) {
        followedAdvice = getAdvice() == choice;
        if (choice == 1 || choice == 2) {
            adviceBusts = 0;
            followedAdvice = false;
        }
    }

    /**
     * Advice for the hand under the cursor, from the dealer's first card and the hand's first two
     * cards.
     */
    public final int getAdvice() {
        int total = getTotal(cursorRow, cursorCol);
        // Values (a picture is a ten, an ace 11); a hand that took a card is no pair.
        int dealerCard = cardValue(getCardAt(-1, 0, 0), true);
        int first = cardValue(getCardAt(cursorRow, cursorCol, 0), true);
        int second = getCardCount(cursorRow, cursorCol) == 2 ? cardValue(getCardAt(cursorRow, cursorCol, 1), true) : 0;
        return adviseAction(dealerCard, first, second, total);
    }

    private boolean hasBets() {
        for (int i = 0; i < playerCount; i++) {
            if (bets[i] > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * -1 stands for the human; otherwise the first seat holding that id, or -1 if none.
     */
    public final int seatOf(int id) {
        if (id == -1) {
            return humanSeat;
        }
        for (int i = 0; i < cardIndex.length; i++) {
            if (cardIndex[i] == id) {
                return i;
            }
        }
        return -1;
    }

    public final int getCardIndex(int seat) {
        return cardIndex[seat];
    }

    /**
     * True when some seat holds this player id.
     */
    private boolean isSeated(int id) {
        if (seatOf(id) != -1) {
            return true;
        }
        return false;
    }

    private boolean isHuman(int seat) {
        if (strategy[seat] == -1) {
            return true;
        }
        return false;
    }

    /**
     * Any key state stops the held-bet tween.
     */
    public final void stopBetTween(int keys) {
        if (betTween != null && keys != 0) {
            betTween[1] = 0;
        }
    }

    /**
     * Routes direction input by phase: in betting dy steps the selected bet and dx picks another
     * seat; in the play phase dy moves the option focus one step per unit; several phases just
     * pass dx to the card picker.
     */
    public final void handleInput(int dx, int dy, boolean held) {
        switch (kind) {
            case 1:
                if (isPlayerTurn()) {
                    if (dy != 0) {
                        // Held keys are left to the tween started on the first press.
                        if (held) {
                            return;
                        }
                        if (!isActive(selectedHand)) {
                            return;
                        }
                        int available = getChips(humanSeat) - totalBets() + bets[selectedHand];
                        // Up raises the bet one unit and starts a tween toward maxBet, down lowers
                        // it toward 0; clampBet keeps the result affordable.
                        int step = dy < 0 ? betUnit : -betUnit;
                        boolean rising = dy < 0;
                        bets[selectedHand] += step;
                        clampBet(selectedHand, available, rising);
                        int target = rising ? maxBet : 0;
                        MathUtil.startTween(betTween, 0, 2, bets[selectedHand], step, target);
                        return;
                    }
                    if (dx != 0 && canBetOnOthers()) {
                        // dx wraps around the seats: from seat 0 with dx -1 and six seats the
                        // selection goes to seat 5.
                        selectedHand = (selectedHand + dx + playerCount) % playerCount;
                        cardPicker.select(selectedHand);
                        return;
                    }
                }
                break;
            case 4:
            case 5:
            case 6:
            case 8:
                if (dx != 0) {
                    cardPicker.moveFocus(dx);
                    return;
                }
                break;
            case 10:
                if (isPlayerTurn()) {
                    while (dy != 0) {
                        if (dy > 0) {
                            focusNext();
                            dy--;
                            continue;
                        }
                        if (dy < 0) {
                            focusPrevious();
                            dy++;
                        }
                    }
                    if (dx != 0) {
                        cardPicker.moveFocus(dx);
                        view.signal(131072);
                        return;
                    }
                    break;
                }
                // Off the human's turn any input just signals the view.
                view.signal(65536);
                return;
            case 12:
            case 14:
                if (dx != 0) {
                    cardPicker.moveFocus(dx);
                }
                break;
            default:
                break;
        }
    }

    /**
     * False for a mode 1 level with bit 0 of [7] set, and in mode 0 or 1 when the goal is 6; mode
     * 2 allows it.
     */
    public static boolean canBetOnOthers() {
        if (mode == 1 && (levelData[stage][7] & 1) != 0 || mode != 2 && (mode != 1 || levelData[stage][0] == 6) && (mode != 0 || GameScreen.levelData[stage][1] == 6)) {
            return false;
        }
        return true;
    }

    /**
     * Keeps a pending bet within available, a multiple of betUnit, at most maxBet, and either 0 or
     * at least minBet: with available 47, unit 10 and min 10 a bet of 50 becomes 40. A bet rounded
     * below minBet rises to minBet only when raising and affordable.
     */
    private void clampBet(int seat, int available, boolean roundUp) {
        bets[seat] = MathUtil.min(available, bets[seat]);
        bets[seat] -= bets[seat] % betUnit;
        bets[seat] = MathUtil.min(maxBet, bets[seat]);
        bets[seat] = MathUtil.max(0, bets[seat]);
        if (bets[seat] > 0 && bets[seat] < minBet) {
            if (roundUp) {
                if (available >= minBet) {
                    bets[seat] = minBet;
                } else {
                    bets[seat] = 0;
                }
            } else {
                bets[seat] = 0;
            }
        }
        // The human seat's own bet is forced up to minBet whenever it can afford it, so it is
        // never left at 0 while it holds enough chips.
        if (seat == humanSeat && bets[seat] < minBet) {
            if (available >= minBet) {
                bets[seat] = minBet;
            } else {
                bets[seat] = 0;
            }
        }
        // A seat the human may not back is forced to 0 last, overriding the steps above.
        if (!canBetOn(humanSeat, seat)) {
            bets[seat] = 0;
        }
    }

    /**
     * Moves focus to the next enabled option, wrapping to the first; with no options it stays put.
     */
    private void focusNext() {
        int current = focus;
        boolean[] options = getOptions();
        int next = current;
        for (int i = current + 1; i < options.length; i++) {
            if (options[i]) {
                next = i;
                break;
            }
        }
        if (next == current && optionCount() > 0) {
            int i;
            for (i = 0; i + 1 < options.length && !options[i]; i++) {}
            focus = i;
            return;
        }
        focus = next;
    }

    /**
     * Moves focus to the previous enabled option, wrapping to the last.
     */
    private void focusPrevious() {
        int current = focus;
        boolean[] options = getOptions();
        int next = current;
        for (int i = current - 1; i >= 0; i--) {
            if (options[i]) {
                next = i;
                break;
            }
        }
        if (next == current && optionCount() > 0) {
            int i;
            for (i = options.length - 1; i > 0 && !options[i]; i--) {}
            focus = i;
            return;
        }
        focus = next;
    }

    /**
     * After the last seat betting ends; otherwise the cursor moves on.
     */
    private void nextSeat() {
        if (cursorRow == playerCount - 1) {
            queueEnd();
            return;
        }
        queueNextSeat();
    }

    /**
     * A double needs a hand of exactly two cards totalling 9 to 11 and chips to cover the stake on
     * it; a computer seat must also keep minBet for each remaining round. Not allowed in mode 2 or
     * for the dealer.
     */
    private boolean canDouble() {
        if (cursorRow != -1 && getHandCount(cursorRow) != 0 && mode != 2) {
            int total = getTotal(cursorRow, cursorCol);
            if (getCardCount(cursorRow, cursorCol) == 2 && total >= 9 && total <= 11) {
                int available = chips[cursorRow];
                if (isOtherPlayer()) {
                    available = MathUtil.max(0, available - roundsLeft() * minBet);
                }
                if (available >= stakes[cursorRow][cursorRow][cursorCol]) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * A split needs a single hand of two cards of equal value, so a king and a ten qualify, and
     * chips for the first hand's stake, with the same reserve rule as canDouble.
     */
    private boolean canSplit() {
        if (cursorRow != -1 && getHandCount(cursorRow) == 1 && mode != 2) {
            if (getCardCount(cursorRow, cursorCol) == 2 && cardValue(getCardAt(cursorRow, cursorCol, 0), true) == cardValue(getCardAt(cursorRow, cursorCol, 1), true)) {
                int available = chips[cursorRow];
                if (isOtherPlayer()) {
                    available = MathUtil.max(0, available - roundsLeft() * minBet);
                }
                if (available >= stakes[cursorRow][cursorRow][0]) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * On a mode 1 goal 5 table the human may only back other seats; every other pairing is
     * allowed.
     */
    public final boolean canBetOn(int from, int to) {
        if (mode == 1 && levelData[stage][0] == 5 && from == humanSeat) {
            if (to != humanSeat) {
                return true;
            }
            return false;
        }
        return true;
    }

    public final int getBet(int seat) {
        return bets[seat];
    }

    /**
     * Clamps focus to the options shown: up to 3 when a split is possible, 2 when a double is,
     * otherwise 1.
     */
    public final int clampFocus() {
        boolean[] options = getOptions();
        boolean split = options[3];
        boolean doubled = options[2];
        focus = MathUtil.max(0, MathUtil.min(split ? 3 : doubled ? 2 : 1, focus));
        return focus;
    }

    /**
     * Hit and stand, plus double and split when allowed, are offered only on the human's active
     * turn in the play phase with a total under 21; otherwise all four are false.
     */
    public final boolean[] getOptions() {
        int phase = kind;
        if (isPlayerTurn() && phase == 10 && isActive(humanSeat) && getTotal(humanSeat, cursorCol) < 21) {
            boolean[] options = new boolean[4];
            options[0] = true;
            options[1] = true;
            options[2] = canDouble();
            options[3] = canSplit();
            return options;
        }
        return new boolean[]{false, false, false, false};
    }

    private int optionCount() {
        boolean[] options = getOptions();
        int count = 0;
        for (int i = 0; i < options.length; i++) {
            count += options[i] ? 1 : 0;
        }
        return count;
    }

    public final int totalBets() {
        int sum = 0;
        for (int i = 0; i < bets.length; i++) {
            sum += bets[i];
        }
        return sum;
    }

    /**
     * The human's id -1 maps to textTable[28], other ids to textTable[13 + id].
     */
    public final String getPlayerName(int seat) {
        int id;
        if ((id = cardIndex[seat]) == -1) {
            return GameScreen.textTable[28];
        }
        return GameScreen.textTable[13 + id];
    }

    /**
     * Follow-up for each executed op, by category: running count, stats, bonus points, bet resets,
     * phase hooks and hints. It runs after executeOp has changed the state.
     */
    private void afterOp(int op) {
        int arg = (op & 0xfff000) >> 12;
        int value = (op & 0xfff) >> 0;
        switch (op & ~0xffffff) {
            case 33554432:
                runningCount = 0;
                break;
            // Counts a blackjack payment only when the human was paid on its own seat.
            case 150994944:
                if (arg == humanSeat && value == humanSeat) {
                    setStat(47, getStat(47) + 1);
                }
                break;
            case 251658240:
                {
                    int rank;
                    // The card just drawn updates the running count; a rank outside 1 to 13
                    // changes nothing.
                    if ((rank = rankOf(getCurrentCard())) >= 2 && rank <= 6) {
                        runningCount++;
                    } else if (rank >= 7 && rank <= 9) {
                        runningCount += 0;
                    } else if (rank >= 10 && rank <= 13 || rank == 1) {
                        runningCount--;
                    }
                    // On the human's own hit outside a mode 2 replay a hand of 21 or less can earn
                    // a bonus: 5 cards 10, 6 cards 10, three sevens 20, 21 on more than two cards
                    // 15, or 18 to 20 after a previous 18 or more 10.
                    if (isPlayerTurn() && (mode != 2 || !replaying)) {
                        int count = getCardCount(humanSeat, cursorCol);
                        int total;
                        if ((total = getTotal(humanSeat, cursorCol)) <= 21) {
                            if (count == 5) {
                                view.queueMessage(Resources.getText(155));
                                earned += 10;
                            } else if (count == 6) {
                                view.queueMessage(Resources.getText(156));
                                earned += 10;
                            } else if (count == 3 && rankOf(getCardAt(humanSeat, cursorCol, 0)) == 7 && rankOf(getCardAt(humanSeat, cursorCol, 1)) == 7 && rankOf(getCardAt(humanSeat, cursorCol, 2)) == 7) {
                                view.queueMessage(Resources.getText(157));
                                earned += 20;
                            } else if (total == 21 && count > 2) {
                                view.queueMessage(Resources.getText(158));
                                earned += 15;
                            } else if (lastTotal >= 18 && total < 21 && total >= 18) {
                                view.queueMessage(Resources.getText(159));
                                earned += 10;
                            }
                        } else if (adviceBusts >= 3) {
                            view.queueMessage(Resources.getText(160));
                            earned += 10;
                            adviceBusts = 0;
                        } else if (total == 30) {
                            view.queueMessage(Resources.getText(162));
                            earned += 10;
                        } else {
                            view.queueMessage(Resources.getText(161));
                            earned += 0;
                        }
                        // The break skips the bust message below, which serves only hits outside
                        // this path.
                        lastTotal = total;
                        break;
                    }
                    if (isPlayerTurn() && getTotal(humanSeat, cursorCol) > 21) {
                        view.showMessage(Resources.getText(161), false);
                    }
                    break;
                }
            // A human stand records its total, 4 to 21 at stats 0 to 17 so 17 lands on 13, the
            // card count at 37 onward with 10 or more sharing stat 45, and the most cards held at
            // 46.
            case 268435456:
                if (isPlayerTurn()) {
                    lastTotal = 0;
                }
                if (isPlayerTurn()) {
                    int total;
                    if ((total = getTotal(humanSeat, cursorCol)) >= 4 && total <= 21) {
                        int index = 0 + (total - 4);
                        setStat(index, getStat(index) + 1);
                        setStat(18, getStat(18) + 1);
                    }
                    int count;
                    if ((count = getCardCount(humanSeat, cursorCol)) >= 2) {
                        count = MathUtil.min(count, 10);
                        int index = 37 + (count - 2);
                        setStat(index, getStat(index) + 1);
                    }
                    if (count > getStat(46)) {
                        setStat(46, count);
                    }
                }
                break;
            // A human bust bumps the bust stat and, if the last hit followed the advice, the
            // advice bust run.
            case 285212672:
                if (isPlayerTurn()) {
                    lastTotal = 0;
                    if (followedAdvice) {
                        adviceBusts++;
                    }
                    setStat(53, getStat(53) + 1);
                }
                break;
            // In mode 2 the end of the current player's own turn moves the turn on.
            case 301989888:
                if (mode == 2 && !replaying && turnIndex == cursorRow) {
                    tournamentEvent(2);
                }
                break;
            // The start op clears side bets and refocuses the human's own bet.
            case 335544320:
                resetBets();
                break;
            // End and round-end ops have just changed kind, so onPhaseStart sees the new phase.
            case 352321536:
            case 369098752:
                onPhaseStart();
                break;
            // Setting the human seat resets bets; in mode 2 a replay or the checkpoint's first
            // round also asks for state 12.
            case 486539264:
                resetBets();
                if (mode == 2 && (replaying || checkpoint.round == 1)) {
                    nextState = 12;
                }
                break;
            // The human's natural adds 30 bonus points.
            case 536870912:
                earned += 30;
                break;
            default:
                break;
        }
        // Goal 9 tables look up a hint for every op; a hint sets state 10 for update to return.
        if (isSpecialRound()) {
            pendingMessage = tutorialHint(op, levelData[stage][2]);
            if (pendingMessage != null) {
                nextState = 10;
            }
        }
    }

    /**
     * Entry work for the phase just set by the end or round-end op: phase 1 resets timing and
     * active seats, 2 records own stakes, 4 is skipped with one player or in mode 2, 13 shows
     * results and scores, and 14 updates win rates, streaks, carried chips and stats.
     */
    private void onPhaseStart() {
        switch (kind) {
            case 1:
                playTime = 0;
                updateActive();
                return;
            case 2:
                for (int i = 0; i < playerCount; i++) {
                    lastBet[i] = getStake(i, i, 0);
                }
                break;
            case 4:
                if (playerCount != 1 && mode != 2) {
                    break;
                }
                queueEnd();
                return;
            case 13:
                showResults();
                // Outside mode 2 the round adds 20 bonus points for positive winnings, 5 for
                // breaking even, and takes 5 away for a loss.
                if (mode != 2) {
                    int won;
                    if ((won = sumWinnings(humanSeat)) > 0) {
                        earned += 20;
                    } else if (won == 0) {
                        earned += 5;
                    } else {
                        earned -= 5;
                    }
                    // Taking the lead, strictly ahead of every other seat, earns a one-off message
                    // and 5 points; losing it shows another message and rearms it.
                    if (!isSpecialRound()) {
                        int profit = getProfit(humanSeat);
                        boolean leading = true;
                        for (int i = 0; i < playerCount; i++) {
                            if (i != humanSeat && getProfit(i) >= profit) {
                                leading = false;
                            }
                        }
                        if (leading && !notified) {
                            view.queueMessage(Resources.getText(168));
                            earned += 5;
                            notified = true;
                        } else if (!leading && notified) {
                            view.queueMessage(Resources.getText(169));
                            earned += 0;
                            notified = false;
                        }
                    }
                }
                // State 11 makes update report the round's points.
                if (mode != 2) {
                    computePoints();
                    nextState = 11;
                }
                queueEnd();
                return;
            // Updates each staked seat's win rate as a running average over up to five samples: if
            // the shared count becomes 3 and the rate was 50, a win gives 2 * 50 / 3 + 100 / 3 =
            // 33 + 33 = 66. Because the count is shared, only the first seat updated at a fresh
            // table is set straight to 0 or 100.
            case 14:
                MathUtil.fillBool(wonLast, false);
                for (int i = 0; i < playerCount; i++) {
                    if (getHandCount(i) > 0 && hasStake(i, i, 0)) {
                        wonLast[i] = getPayout(i, i, 0) > 0;
                        if (sampleCount > 0) {
                            sampleCount = MathUtil.min(5, sampleCount + 1);
                            int samples = sampleCount;
                            int previous = this.winRate[i];
                            int latest = 0;
                            if (wonLast[i]) {
                                latest = 100;
                            }
                            winRate[i] = (samples - 1) * previous / samples + latest / samples;
                        } else {
                            sampleCount = MathUtil.min(5, sampleCount + 1);
                            winRate[i] = wonLast[i] ? 100 : 0;
                        }
                    }
                }
                // A round with positive human winnings extends the streak; anything else resets
                // it.
                if (sumWinnings(humanSeat) > 0) {
                    streakCount++;
                    bestStreak = MathUtil.max(streakCount, bestStreak);
                } else {
                    streakCount = 0;
                }
                // Carries each seat's net result, its stakes on every seat plus insurance, outside
                // mode 2.
                if (mode != 2) {
                    for (int i = 0; i < playerCount; i++) {
                        if (i == humanSeat) {
                            // The human seat's net result goes into bankroll, which is its
                            // carried chip total. Other seats carry theirs in slotScores, indexed
                            // by card id.
                            bankroll += getNetResult(i);
                        } else {
                            int id = this.cardIndex[i];
                            slotScores[id] += getNetResult(i);
                        }
                    }
                }
                // Stats count rounds and hands the active human played, and each hand as won,
                // pushed or lost, with winning totals from stat 19.
                if (isActive(humanSeat)) {
                    setStat(48, getStat(48) + 1);
                    int hands = getHandCount(humanSeat);
                    setStat(49, getStat(49) + hands);
                    for (int i = 0; i < getHandCount(humanSeat); i++) {
                        int payout;
                        if ((payout = getPayout(humanSeat, humanSeat, i)) > 0) {
                            setStat(50, getStat(50) + 1);
                            int total;
                            if ((total = getTotal(humanSeat, i)) >= 4 && total <= 21) {
                                int index = 19 + (total - 4);
                                setStat(index, getStat(index) + 1);
                            }
                        } else if (payout == 0) {
                            setStat(52, getStat(52) + 1);
                        } else {
                            setStat(51, getStat(51) + 1);
                        }
                    }
                }
                // State 9 tells the caller the round is over.
                nextState = 9;
                break;
            default:
                break;
        }
    }

    /**
     * Shows the human's result per own hand: a single hand shows its text at once, while several
     * are numbered through GameScreen.localize(324) and joined with a backslash-n sequence into
     * one queued message.
     */
    private final void showResults() {
        int seat = humanSeat;
        int hands;
        if ((hands = getHandCount(seat)) > 0) {
            String text = "";
            for (int i = 0; i < hands; i++) {
                int payout;
                String line;
                if ((payout = getPayout(seat, seat, i)) > 0) {
                    line = Resources.getText(165);
                } else if (payout == 0) {
                    line = Resources.getText(166);
                } else {
                    line = Resources.getText(167);
                }
                if (hands == 1) {
                    view.showMessage(line, false);
                    return;
                }
                if (text.length() > 0) {
                    text = new StringBuffer().append(text).append("\\n").toString();
                }
                String[] args = {Integer.toString(i + 1), line};
                text = new StringBuffer().append(text).append(GameScreen.localize(324, args)).toString();
            }
            view.queueMessage(text);
        }
    }

    private static void setStat(int index, int value) {
        stats[index] = value;
    }

    private static int getStat(int index) {
        return stats[index];
    }

    /**
     * Points grow with play time and bonus: base is 100 per minute, and the bonus adds seconds
     * times 1.5 times earned per minute. With 120 seconds and earned 40 that is 200 + 120 * 60 /
     * 60 = 320. earned is cleared and the seconds go to the playtime stat.
     */
    private void computePoints() {
        int seconds;
        int base = (seconds = playTime / 1000) * 100 / 60;
        earned = MathUtil.min(MathUtil.max(earned, 0), 100);
        int extra = seconds * (earned * 150 / 100) / 60;
        earned = 0;
        points = base + extra;
        setStat(54, getStat(54) + playTime / 1000);
    }

    /**
     * Mode 2 turn events: 1 leaves replay and requests action 14; 2 passes the turn to the next
     * seat, requesting 4 when a wrap with finalRound set finishes play and 14 otherwise.
     */
    public final void tournamentEvent(int event) {
        int action = 0;
        switch (event) {
            case 1:
                if (replaying) {
                    replaying = false;
                    action = 14;
                }
                break;
            case 2:
                {
                    boolean finished = false;
                    // When the turn wraps past the last seat, the checkpoint is copied into
                    // scratch. With finalRound on, the tournament finishes.
                    if (++turnIndex >= playerCount) {
                        turnIndex = 0;
                        if (finalRound) {
                            finished = true;
                        }
                        if (savedState == null) {
                            savedState = new Blackjack();
                            scratchState = new Blackjack();
                        }
                        copyState(checkpoint, scratchState);
                    }
                    if (finished) {
                        action = 4;
                        break;
                    }
                    // Once the first wrap has created savedState, every later turn replays.
                    if (savedState != null) {
                        replaying = true;
                        action = 14;
                        break;
                    }
                    replaying = false;
                    action = 14;
                    break;
                }
            default:
                break;
        }
        if (action != 0) {
            nextAction = action;
        }
    }

    /**
     * Hints for tutorial value 1, keyed on op category and round; other values get none. The start
     * op also stacks the deck with a level row: row round for style 0 or round + 5 for style 1, so
     * round 2 with style 1 uses row 7.
     */
    private String tutorialHint(int op, int tutorial) {
        int category = op & ~0xffffff;
        if (tutorial == 1) {
            if (category == 335544320) {
                int row = round - 1;
                if (tableStyle == 0) {
                    row++;
                } else {
                    row += 6;
                }
                pushBackCards(levelData[row]);
            } else if (category == 251658240 && isPlayerTurn()) {
                if (round == 1) {
                    return Resources.getText(140);
                }
            } else if (category == 285212672 && isPlayerTurn()) {
                if (!hintShown) {
                    hintShown = true;
                    return Resources.getText(141);
                }
            } else if (category == 201326592 && isPlayerTurn()) {
                if (round == 4) {
                    return Resources.getText(142);
                }
            } else if (category == 369098752 && kind == 7) {
                switch (round) {
                    case 1:
                        return Resources.getText(143);
                    case 2:
                        return Resources.getText(144);
                    case 3:
                        return Resources.getText(145);
                    case 4:
                        return Resources.getText(146);
                    case 5:
                        return Resources.getText(147);
                    default:
                        break;
                }
            } else if (category == 369098752 && kind == 11) {
                if (round == 1) {
                    return Resources.getText(148);
                }
            } else if ((category == 369098752 && kind == 12 || category == 352321536) && round == 1) {
                return Resources.getText(149);
            }
        }
        return null;
    }

    /**
     * Checks the human's choice on a hint table: round 1 expects a hit on two cards and a stand on
     * three, round 3 a double, round 4 a split while there is one hand. Null lets the action run.
     */
    private String adviceHint(int choice, int tutorial) {
        if (tutorial == 1) {
            int hands = getHandCount(cursorRow);
            int count = getCardCount(cursorRow, 0);
            switch (round) {
                case 1:
                    if (count == 2) {
                        if (choice != 0) {
                            return Resources.getText(150);
                        }
                        break;
                    }
                    if (count == 3 && choice != 1) {
                        return Resources.getText(151);
                    }
                    break;
                case 3:
                    if (choice != 2) {
                        return Resources.getText(153);
                    }
                    break;
                case 4:
                    if (hands == 1 && choice != 3) {
                        return Resources.getText(154);
                    }
                    break;
                default:
                    break;
            }
        }
        return null;
    }

    /**
     * Wipes career progress back to level 0 with 20 chips, zeroed carried totals, flags and stats,
     * default table rules and a lockedMask of 0.
     */
    public static final void resetProgress() {
        careerComplete = false;
        level = 0;
        loadLevel(level, true);
        careerComplete = false;
        noticeFlags = 0;
        bankroll = 20;
        bonus = 0;
        MathUtil.fillInt(slotScores, 0);
        MathUtil.fillInt(slotLevels, 0);
        progressFlags = 0;
        tableRule = 1;
        roundsRecord = 0;
        streakRecord = 0;
        showOtherTurns = true;
        MathUtil.fillInt(stats, 0);
        GameScreen.lockedMask = 0;
    }

    /**
     * Section 1 reads settings and, unless DCBlack.settingsOnly, career data; section 0 reads a
     * table. Fields come in the exact order save writes them, so both must change together.
     */
    public final void load(DataInputStream stream, int section) throws IOException {
        if (section == 1) {
            boolean settingsOnly = DCBlack.settingsOnly;
            if (stream != null) {
                tableRule = stream.readInt();
                showOtherTurns = stream.readBoolean();
                if (!settingsOnly) {
                    level = stream.readInt();
                    // The level is loaded before the stored unlock counts are read, so the stored
                    // values replace the ones loadLevel sets.
                    loadLevel(level, true);
                    unlockedLevels = stream.readInt();
                    claimedLevels = stream.readInt();
                    careerComplete = stream.readBoolean();
                    noticeFlags = stream.readInt();
                    bankroll = stream.readInt();
                    bonus = stream.readInt();
                    for (int i = 0; i < 15; i++) {
                        slotScores[i] = stream.readInt();
                        slotLevels[i] = stream.readInt();
                    }
                    progressFlags = stream.readInt();
                    roundsRecord = stream.readInt();
                    streakRecord = stream.readInt();
                    for (int i = 0; i < 55; i++) {
                        stats[i] = stream.readInt();
                    }
                    GameScreen.lockedMask = stream.readInt();
                    return;
                }
            }
        } else if (section == 0) {
            if (stream != null) {
                mode = stream.readInt();
                stage = stream.readInt();
                round = stream.readInt();
                nextState = stream.readInt();
                minBet = stream.readInt();
                maxBet = stream.readInt();
                betUnit = stream.readInt();
                selectedHand = stream.readInt();
                focus = stream.readInt();
                targetRow = stream.readInt();
                targetCol = stream.readInt();
                sampleCount = stream.readInt();
                streakCount = stream.readInt();
                bestStreak = stream.readInt();
                wantsMore = stream.readBoolean();
                lastTotal = stream.readInt();
                notified = stream.readBoolean();
                // Per-seat arrays are sized from the stored seat count before each seat's fields
                // are read in turn.
                int count = stream.readInt();
                bets = new int[count];
                winRate = new int[count];
                wonLast = new boolean[count];
                this.lastBet = new int[count];
                strategy = new int[count];
                cardIndex = new int[count];
                startChips = new int[count];
                active = new boolean[count];
                for (int i = 0; i < count; i++) {
                    bets[i] = stream.readInt();
                    winRate[i] = stream.readInt();
                    wonLast[i] = stream.readBoolean();
                    this.lastBet[i] = stream.readInt();
                    strategy[i] = stream.readInt();
                    cardIndex[i] = stream.readInt();
                    startChips[i] = stream.readInt();
                    active[i] = stream.readBoolean();
                }
                for (int i = 0; i < 8; i++) {
                    betTween[i] = stream.readInt();
                }
                playTime = stream.readInt();
                points = stream.readInt();
                earned = stream.readInt();
                adviceBusts = stream.readInt();
                followedAdvice = stream.readBoolean();
                runningCount = stream.readInt();
                // Hands, queue, chips and shoe follow, then the view's own data.
                loadHands(stream);
                view.load(stream);
            }
            idleTime = 0;
        }
    }

    /**
     * Mirrors load: section 1 writes settings and career, section 0 the table with its per-seat
     * arrays, hands, queue and view.
     */
    public final void save(DataOutputStream stream, int section) throws IOException {
        if (section == 1) {
            stream.writeInt(tableRule);
            stream.writeBoolean(showOtherTurns);
            if (!DCBlack.settingsOnly) {
                stream.writeInt(level);
                stream.writeInt(unlockedLevels);
                stream.writeInt(claimedLevels);
                stream.writeBoolean(careerComplete);
                stream.writeInt(noticeFlags);
                stream.writeInt(bankroll);
                stream.writeInt(bonus);
                for (int i = 0; i < 15; i++) {
                    stream.writeInt(slotScores[i]);
                    stream.writeInt(slotLevels[i]);
                }
                stream.writeInt(progressFlags);
                stream.writeInt(roundsRecord);
                stream.writeInt(streakRecord);
                for (int i = 0; i < stats.length; i++) {
                    stream.writeInt(stats[i]);
                }
                stream.writeInt(GameScreen.lockedMask);
                return;
            }
        } else if (section == 0) {
            stream.writeInt(mode);
            stream.writeInt(stage);
            stream.writeInt(round);
            stream.writeInt(nextState);
            stream.writeInt(minBet);
            stream.writeInt(maxBet);
            stream.writeInt(betUnit);
            stream.writeInt(selectedHand);
            stream.writeInt(focus);
            stream.writeInt(targetRow);
            stream.writeInt(targetCol);
            stream.writeInt(sampleCount);
            stream.writeInt(streakCount);
            stream.writeInt(bestStreak);
            stream.writeBoolean(wantsMore);
            stream.writeInt(lastTotal);
            stream.writeBoolean(notified);
            int length = bets.length;
            stream.writeInt(length);
            for (int i = 0; i < length; i++) {
                stream.writeInt(bets[i]);
                stream.writeInt(winRate[i]);
                stream.writeBoolean(wonLast[i]);
                stream.writeInt(lastBet[i]);
                stream.writeInt(strategy[i]);
                stream.writeInt(cardIndex[i]);
                stream.writeInt(startChips[i]);
                stream.writeBoolean(active[i]);
            }
            for (int i = 0; i < 8; i++) {
                stream.writeInt(betTween[i]);
            }
            stream.writeInt(playTime);
            stream.writeInt(points);
            stream.writeInt(earned);
            stream.writeInt(adviceBusts);
            stream.writeBoolean(followedAdvice);
            stream.writeInt(runningCount);
            saveHands(stream);
            view.save(stream);
        }
    }

    public final int getStartChips(int seat) {
        return startChips[seat];
    }

    public final int getProfit(int seat) {
        return getChips(seat) - getStartChips(seat);
    }

    /**
     * 1 plus the number of seats with strictly more profit, so ties share a rank: profits 30, 50
     * and 30 give seats 0 and 2 rank 2.
     */
    public final int getRank(int seat) {
        int rank = 1;
        int profit = getProfit(seat);
        for (int i = 0; i < playerCount; i++) {
            if (i != seat && getProfit(i) > profit) {
                rank++;
            }
        }
        return rank;
    }

    public static final int headerHeight() {
        return UiPainter.fontHeight + 4;
    }

    /**
     * Letters for 1, 11, 12 and 13, digits for 2 to 10, null otherwise.
     */
    public static final String rankName(int rank) {
        if (rank == 1) {
            return "A";
        }
        if (rank <= 10 && rank >= 2) {
            return Integer.toString(rank);
        }
        if (rank == 11) {
            return "J";
        }
        if (rank == 12) {
            return "Q";
        }
        if (rank == 13) {
            return "K";
        }
        return null;
    }

    /**
     * Marks the seat of the player that a mode 1 goal 4 level targets.
     */
    public final boolean isTarget(int seat) {
        if (mode == 1 && levelData[stage][0] == 4 && seatOf(levelData[stage][2]) == seat) {
            return true;
        }
        return false;
    }

    public final void addChips(int seat, int amount) {
        chips[seat] += amount;
    }

    // Puts the given cards back on top of the deck, growing it when there is no room.
    private void pushBackCards(int[] cards) {
        if (cards != null && cards.length > 0) {
            int i = cards.length - 1;
            // Refills from the last card backwards, so cards[0] ends on top: with deckTop 1 and
            // three cards, cards[2] goes to index 0 and the deck then grows by two slots for
            // cards[0] and cards[1].
            while (deckTop > 0 && i >= 0) {
                deck[--deckTop] = cards[i--];
            }
            if (i >= 0) {
                int[] grown = new int[this.deck.length + i + 1];
                System.arraycopy(this.deck, 0, grown, i + 1, this.deck.length);
                this.deck = grown;
                System.arraycopy(cards, 0, this.deck, 0, i + 1);
                deckTop = 0;
            }
        }
    }

    /**
     * Ops remain while the tail has not reached the head.
     */
    private boolean hasPending() {
        if (queueTail != queueHead) {
            return true;
        }
        return false;
    }

    /**
     * Runs the oldest pending op; ops it queues go behind those already waiting.
     */
    private void processNext() {
        if (queueTail > queueHead) {
            executeOp(queue[queueHead++]);
        }
    }

    /**
     * Appends an op, doubling the buffer when full: the 33rd op into 32 slots grows it to 64.
     * Slots before queueHead are kept until clearQueue.
     */
    private void enqueue(int op) {
        queueLength = queueTail++;
        if (queueLength == queue.length) {
            int[] grown = new int[queueLength * 2];
            System.arraycopy(queue, 0, grown, 0, queueLength);
            queue = grown;
        }
        queue[queueLength++] = op;
    }

    public final void clearQueue() {
        queueLength = 0;
        queueHead = 0;
        queueTail = 0;
    }

    /**
     * The start op moves to phase 0, whose setPhase queues the end op into phase 1.
     */
    private void queueStart() {
        enqueue(335544320);
    }

    /**
     * The end op advances kind by one.
     */
    public final void queueEnd() {
        enqueue(369098752);
    }

    /**
     * The round-end op jumps straight to phase 12 for settlement.
     */
    private void queueRoundEnd() {
        enqueue(352321536);
    }

    /**
     * Queues a stake op with a fixed id, used for a computer seat's own bet and for the extra
     * stake of a double.
     */
    private void queueBet(int amount) {
        pushOp(50331648, 3822, amount);
    }

    /**
     * The owner resolves to cursorRow when the op runs; seat and hand are given, as for a split's
     * new hand.
     */
    private void queueSplitBet(int seat, int hand, int amount) {
        pushOp(50331648, 0xe00 | seat << 4 | hand, amount);
    }

    /**
     * Packs owner, seat and hand four bits each beside a 12-bit amount, so seats and hands stay
     * below 16 and amounts within 0 to 4095.
     */
    private void queueStake(int owner, int seat, int hand, int amount) {
        pushOp(50331648, owner << 8 | seat << 4 | hand, amount);
    }

    /**
     * The op carries only the seat; the amount, half the own stake, is taken when it runs.
     */
    private void queueInsurance(int seat) {
        pushOp(83886080, seat, 0);
    }

    private void queueBlackjacks() {
        enqueue(134217728);
    }

    private void queueHit() {
        enqueue(251658240);
    }

    /**
     * With thenStand the hit op also stands or busts on its own, as a double needs.
     */
    private void queueHit(boolean thenStand) {
        pushOp(251658240, thenStand ? 1 : 0, 0);
    }

    private void queueStand() {
        enqueue(268435456);
    }

    private void queueDouble() {
        enqueue(167772160);
    }

    /**
     * Four ops in order; only the second has a case in executeOp, and the others reach only the
     * observer and afterOp.
     */
    private void queueSplit() {
        enqueue(184549376);
        enqueue(201326592);
        enqueue(218103808);
        enqueue(234881024);
    }

    /**
     * A bust, like a stand, leads to the next hand.
     */
    private void queueBust() {
        enqueue(285212672);
    }

    private void queueNextSeat() {
        enqueue(67108864);
    }

    /**
     * Sets kind and cursorRow directly, without the entry steps of setPhase.
     */
    public final void queueSetPhase(int phase, int row) {
        pushOp(503316480, phase, row);
    }

    // An op packs its category in the top byte, a 12-bit argument and a 12-bit value.
    public final void executeOp(int op) {
        int category = op & ~0xffffff;
        int arg = (op & 0xfff000) >> 12;
        int value = (op & 0xfff) >> 0;
        switch (category) {
            // Moves amount from the owner's chips onto the stake and flags it.
            case 50331648:
                {
                    int owner = (arg & 0xf00) >> 8;
                    int seat = (arg & 0xf0) >> 4;
                    int hand = arg & 0xf;
                    int amount = value;
                    if (owner == 14) {
                        owner = cursorRow;
                    }
                    if (seat == 14 && hand == 14) {
                        seat = cursorRow;
                        hand = cursorCol;
                    }
                    stakes[owner][seat][hand] += amount;
                    chips[owner] -= amount;
                    staked[owner][seat][hand] = true;
                    break;
                }
            // Moves the cursor one seat on while it is on a seat.
            case 67108864:
                if (cursorRow < playerCount && cursorRow >= 0) {
                    cursorRow++;
                }
                break;
            // Insurance costs half the seat's own first stake, rounded down: a stake of 25 costs
            // 12.
            case 83886080:
                {
                    int seat = arg;
                    int amount = getStake(arg, arg, 0) >> 1;
                    insurance[seat] = amount;
                    chips[seat] -= amount;
                    break;
                }
            // When the dealer has no natural, every stake on a seat with one is paid now: the
            // stake back plus payoutTable[variant][1] percent. A 10 stake at 500 adds 60 chips and
            // records a payout of 50. Each payment queues an op for afterOp.
            case 134217728:
                if (!isBlackjack(-1)) {
                    for (int i = 0; i < playerCount; i++) {
                        for (int j = 0; j < playerCount; j++) {
                            if (isBlackjack(j) && hasStake(i, j, 0)) {
                                int rate = payoutTable[variant][1];
                                int stake = stakes[i][j][0];
                                chips[i] += (100 + rate) * stake / 100;
                                payouts[i][j][0] = rate * stake / 100;
                                pushOp(150994944, i, j);
                            }
                        }
                    }
                }
                break;
            // Adds to the cursor hand's stake up to the same amount, limited by chips left, then
            // draws one card and finishes the hand.
            case 167772160:
                queueBet(MathUtil.min(stakes[cursorRow][cursorRow][cursorCol], MathUtil.max(0, chips[cursorRow])));
                queueHit(true);
                break;
            // Moves the top card of the cursor hand into a new hand, queues a matching stake
            // limited by chips, and deals the cursor hand a new card. With 8 and 8 each hand holds
            // one 8, and the new hand gets its second card when the cursor reaches it.
            case 201326592:
                {
                    int hand = getHandCount(cursorRow);
                    stackSet(handCards[1 + cursorRow][hand], new int[]{getCurrentCard()});
                    handCounts[1 + cursorRow]++;
                    int stake = stakes[cursorRow][cursorRow][cursorCol];
                    queueSplitBet(cursorRow, hand, MathUtil.min(stake, MathUtil.max(0, chips[cursorRow])));
                    stackPop(handCards[1 + cursorRow][cursorCol]);
                    queueHit();
                    break;
                }
            // Draws into the cursor hand and refreshes its total; with arg set the hand then busts
            // or stands.
            case 251658240:
                {
                    int card = drawCard();
                    stackPush(handCards[1 + cursorRow][cursorCol], card);
                    int total = scoreHand(cursorRow, cursorCol, -1);
                    handTotals[1 + cursorRow][cursorCol] = total;
                    if (arg != 0) {
                        if (total > 21) {
                            enqueue(285212672);
                            break;
                        }
                        enqueue(268435456);
                    }
                    break;
                }
            // Stand and bust both pass through the next-hand op.
            case 268435456:
                enqueue(385875968);
                break;
            case 285212672:
                enqueue(385875968);
                break;
            // In mode 2 a seat without its own stake is skipped.
            case 318767104:
                if (mode == 2 && stakes[cursorRow][cursorRow][0] == 0) {
                    enqueue(385875968);
                }
                break;
            case 335544320:
                setPhase(0);
                break;
            case 352321536:
                setPhase(12);
                break;
            case 369098752:
                setPhase(kind + 1);
                break;
            case 385875968:
                queueNextHand();
                break;
            // Next hand of the same seat; a hand holding only its split card is dealt one.
            case 419430400:
                cursorCol++;
                if (getCardCount(cursorRow, cursorCol) == 1) {
                    queueHit();
                }
                break;
            // Next seat, first hand.
            case 436207616:
                cursorRow++;
                cursorCol = 0;
                break;
            case 486539264:
                humanSeat = value;
                break;
            // Sets the phase and cursor seat straight from the op.
            case 503316480:
                kind = arg;
                cursorRow = value;
                cursorCol = 0;
                break;
            default:
                break;
        }
        // The observer sees the op after its effect and before afterOp.
        if (observer != null) {
            observer.onOp(op);
        }
        afterOp(op);
    }

    /**
     * Rank is the low four bits, 1 to 13; the suit sits above as a multiple of 16.
     */
    private static int rankOf(int card) {
        return card & 0xf;
    }

    /**
     * An ace is 1 or 11 by aceHigh, pictures are 10, others their rank.
     */
    private static int cardValue(int card, boolean aceHigh) {
        int rank;
        if ((rank = card & 0xf) == 1) {
            if (aceHigh) {
                return 11;
            }
            return 1;
        }
        if (rank >= 10) {
            return 10;
        }
        return rank;
    }

    public final int getChips(int seat) {
        return chips[seat];
    }

    public final int getPlayerChips() {
        return chips[humanSeat];
    }

    public final boolean isPlayerTurn() {
        if (cursorRow == humanSeat) {
            return true;
        }
        return false;
    }

    public final boolean isDealerTurn() {
        if (cursorRow == -1) {
            return true;
        }
        return false;
    }

    public final boolean isOtherPlayer() {
        if (cursorRow != humanSeat && cursorRow != -1) {
            return true;
        }
        return false;
    }

    public final int getHandCount(int slot) {
        return handCounts[1 + slot];
    }

    private boolean hasInsurance(int slot) {
        if (insurance[slot] != 0) {
            return true;
        }
        return false;
    }

    public final int getInsurance(int slot) {
        return insurance[slot];
    }

    /**
     * Cached total, 0 for a hand not yet dealt.
     */
    public final int getTotal(int slot, int handIndex) {
        return handTotals[1 + slot][handIndex];
    }

    /**
     * The dealer's second card stays hidden until late action, so only the up card's value shows.
     */
    public final int getVisibleTotal(int slot, int handIndex) {
        if (slot == -1 && !isLateAction()) {
            return cardValue(getCardAt(-1, 0, 0), true);
        }
        return getTotal(slot, handIndex);
    }

    public final int getCardCount(int slot, int handIndex) {
        return stackSize(handCards[1 + slot][handIndex]);
    }

    private int getCurrentCard() {
        return stackPeek(handCards[1 + cursorRow][cursorCol]);
    }

    public final int getCardAt(int slot, int handIndex, int index) {
        return stackGet(handCards[1 + slot][handIndex], index);
    }

    public final int getStake(int ownerSlot, int slot, int handIndex) {
        return stakes[ownerSlot][slot][handIndex];
    }

    private int getPayout(int ownerSlot, int slot, int handIndex) {
        return payouts[ownerSlot][slot][handIndex];
    }

    /**
     * Sums the profits of the owner's flagged stakes over every seat and hand; negative after
     * losses.
     */
    private int sumWinnings(int ownerSlot) {
        int sum = 0;
        for (int i = 0; i < playerCount; i++) {
            for (int j = 0; j < getHandCount(i); j++) {
                if (hasStake(ownerSlot, i, j)) {
                    sum += getPayout(ownerSlot, i, j);
                }
            }
        }
        return sum;
    }

    /**
     * Stake results plus insurance, which after settlement holds profit or loss; this is what gets
     * carried to bankroll or slotScores.
     */
    public final int getNetResult(int ownerSlot) {
        return sumWinnings(ownerSlot) + getInsurance(ownerSlot);
    }

    /**
     * Two cards totalling 21 in an unsplit hand; split hands never count.
     */
    public final boolean isBlackjack(int slot) {
        if (getHandCount(slot) == 1) {
            if (getTotal(slot, 0) == 21 && getCardCount(slot, 0) == 2) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * True from the dealer phase on, or from phase 8 when the dealer holds a natural.
     */
    public final boolean isLateAction() {
        if (kind < 11 && (kind < 8 || !isBlackjack(-1))) {
            return false;
        }
        return true;
    }

    private boolean hasStake(int ownerSlot, int slot, int handIndex) {
        return staked[ownerSlot][slot][handIndex];
    }

    private boolean anyInsurance() {
        for (int i = 0; i < playerCount; i++) {
            if (hasInsurance(i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True once any owner has a flagged stake on any dealt hand.
     */
    public final boolean anyCardsDealt() {
        for (int i = 0; i < playerCount; i++) {
            for (int j = 0; j < playerCount; j++) {
                for (int k = 0; k < getHandCount(j); k++) {
                    if (hasStake(i, j, k)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Packs category, a 12-bit id and a 12-bit value into one op; id and value must fit their
     * fields.
     */
    private final void pushOp(int category, int id, int value) {
        enqueue(category | id << 12 | value << 0);
    }

    /**
     * Enters a phase and queues what follows: 0 passes straight to 1, 1 clears hands, 2 parks the
     * cursor, 3 deals and handles naturals, 9 settles early insurance, 10 starts play at the first
     * seat, 11 starts the dealer, and 12 settles every bet.
     */
    private final void setPhase(int phase) {
        kind = phase;
        switch (phase) {
            case 0:
                queueEnd();
                return;
            case 1:
                initHands();
                return;
            case 2:
                cursorRow = -1;
                cursorCol = -1;
                return;
            case 3:
                {
                    // After the deal the human's natural queues its bonus op.
                    dealInitial();
                    if (isBlackjack(humanSeat)) {
                        enqueue(536870912);
                    }
                    // With style 0 a dealer natural skips the early payment, so settlement pushes
                    // or takes those stakes; otherwise player naturals are paid at once.
                    if (tableStyle == 0) {
                        if (isBlackjack(-1)) {
                            enqueue(553648128);
                            queueEnd();
                            return;
                        }
                        queueBlackjacks();
                        queueEnd();
                        return;
                    }
                    // With style 1 naturals are paid at once unless the up card is an ace or a
                    // ten, or in mode 2, when payment waits for phase 12 and the full dealer hand.
                    int upCard;
                    if ((upCard = cardValue(getCardAt(-1, 0, 0), true)) != 11 && upCard != 10 && mode != 2) {
                        queueBlackjacks();
                        queueEnd();
                        return;
                    }
                    queueEnd();
                    return;
                }
            // Style 0 settles insurance here: paid on a dealer 21, lost otherwise; a dealer 21
            // then jumps straight to settlement.
            case 9:
                if (anyInsurance() && tableStyle == 0) {
                    if (getTotal(-1, 0) == 21) {
                        applyInsurancePayout();
                    } else {
                        loseInsurance();
                    }
                }
                if (tableStyle == 0) {
                    if (getTotal(-1, 0) == 21) {
                        queueRoundEnd();
                        return;
                    }
                    queueEnd();
                    return;
                }
                queueEnd();
                return;
            // Play starts at seat 0 if active, else seat 1, and the check op skips a mode 2 seat
            // with no stake.
            case 10:
                if (isActive(0)) {
                    cursorRow = 0;
                } else {
                    cursorRow = 1;
                }
                cursorCol = 0;
                enqueue(318767104);
                return;
            // The dealer takes over; with style 1 it first draws its second card.
            case 11:
                cursorRow = -1;
                cursorCol = 0;
                if (tableStyle == 1) {
                    queueHit();
                    return;
                }
                break;
            // A flagged reshuffle happens here, between rounds. Style 1 settles insurance and
            // deferred naturals now, running the payment op directly, before settleBets handles
            // every stake not yet paid.
            case 12:
                if (reshuffleNeeded) {
                    reshuffle();
                    reshuffleNeeded = false;
                }
                if (tableStyle == 1) {
                    if (isBlackjack(-1)) {
                        applyInsurancePayout();
                    } else {
                        loseInsurance();
                    }
                }
                if (tableStyle == 1) {
                    if (isBlackjack(-1)) {
                        enqueue(553648128);
                    }
                    int upCard;
                    if ((upCard = cardValue(getCardAt(-1, 0, 0), true)) == 11 || upCard == 10 || mode == 2) {
                        executeOp(134217728);
                    }
                }
                settleBets();
                queueEnd();
                break;
            default:
                break;
        }
    }

    /**
     * Queues the steps from the current hand to the next: another hand of this seat, the next
     * active seat, or the end of play. With four seats, the cursor on seat 1 and seat 2 inactive,
     * it queues two seat moves and the check op for seat 3. The dealer's own stand ends the phase.
     */
    private final void queueNextHand() {
        if (cursorRow == -1) {
            queueEnd();
            return;
        }
        if (cursorCol + 1 < handCounts[1 + cursorRow]) {
            enqueue(402653184);
            enqueue(419430400);
            return;
        }
        if (cursorRow + 1 < playerCount) {
            enqueue(402653184);
            enqueue(301989888);
            enqueue(436207616);
            int seat;
            for (seat = cursorRow + 1; seat < playerCount && !isActive(seat); seat++) {
                enqueue(436207616);
            }
            if (seat < playerCount) {
                enqueue(318767104);
                return;
            }
            queueEnd();
            return;
        }
        enqueue(402653184);
        enqueue(301989888);
        queueEnd();
    }

    /**
     * Builds packs of 52 cards, rank 1 to 13 plus suit 1 to 4 times 16, sets reshuffleAt to the
     * deck length minus GameScreen.randomInt(26), and passes the deck to MathUtil.shuffle.
     */
    private final void shuffleDeck(int packs) {
        int cardCount = 1 * packs * 4 * 13;
        deck = new int[cardCount];
        for (int i = 0; i < cardCount; i++) {
            int rank = i % 13 + 1;
            int suit = 1 + i / 13 % 4;
            deck[i] = rank | suit * 16;
        }
        reshuffleAt = deck.length - GameScreen.randomInt(26);
        MathUtil.shuffle(deck, BaseScreen.random);
        deckTop = 0;
    }

    /**
     * Reshuffles the whole shoe from the top and queues the op that clears the running count.
     */
    private final void reshuffle() {
        MathUtil.shuffle(deck, BaseScreen.random);
        deckTop = 0;
        enqueue(33554432);
    }

    /**
     * Fresh storage for the dealer and every seat: two hands each with room for ten cards before
     * growing, and cleared stakes, payouts and insurance.
     */
    private final void initHands() {
        cursorRow = 0;
        cursorCol = 0;
        handCards = new int[1 + playerCount][2][][];
        for (int i = 0; i < handCards.length; i++) {
            for (int j = 0; j < 2; j++) {
                handCards[i][j] = newSizedStack(10);
            }
        }
        handTotals = new int[1 + playerCount][2];
        handCounts = new int[1 + playerCount];
        stakes = new int[playerCount][playerCount][2];
        payouts = new int[playerCount][playerCount][2];
        staked = new boolean[playerCount][playerCount][2];
        insurance = new int[playerCount];
    }

    /**
     * Past the cut it flags a reshuffle for the next settlement but keeps dealing; once the shoe
     * runs out it makes a random card in the same encoding.
     */
    private final int drawCard() {
        if (deckTop < deck.length) {
            if (deckTop >= reshuffleAt) {
                reshuffleNeeded = true;
            }
            return deck[deckTop++];
        }
        return ((1 + GameScreen.randomInt(4)) << 4) + (1 + GameScreen.randomInt(13));
    }

    /**
     * Counts aces as 11, then takes 10 off per ace while over 21: ace, ace and nine make 31, then
     * 21. A negative cardCount scores the count MathUtil.firstValue reads from the hand.
     */
    public final int scoreHand(int slot, int handIndex, int cardCount) {
        int[][] hand = handCards[1 + slot][handIndex];
        if (cardCount < 0) {
            cardCount = MathUtil.firstValue(hand);
        }
        int total = 0;
        int aces = 0;
        for (int i = 0; i < cardCount; i++) {
            int card = stackGet(hand, i);
            total += cardValue(card, true);
            if ((card & 0xf) == 1) {
                aces++;
            }
        }
        while (aces-- > 0 && total > 21) {
            total -= 10;
        }
        return total;
    }

    /**
     * Index playerCount stands for the dealer, and inactive seats get no hand. Cards are added
     * only up to the target count, so cards already there stay.
     */
    private final void dealInitial() {
        for (int i = 0; i <= playerCount; i++) {
            int slot;
            if ((slot = i < playerCount ? i : -1) == -1 || isActive(slot)) {
                int cardCount = slot == -1 && tableStyle == 1 ? 1 : 2;
                while (stackSize(handCards[1 + slot][0]) < cardCount) {
                    stackPush(handCards[1 + slot][0], drawCard());
                }
                handCounts[1 + slot] = 1;
                handTotals[1 + slot][0] = scoreHand(slot, 0, -1);
            }
        }
    }

    /**
     * Pays every unpaid stake against the dealer total: a bust loses, beating the dealer or a
     * dealer bust wins at payoutTable[variant][0] percent, an equal total pushes unless only the
     * dealer has a natural, and a lower total loses. A 20 stake winning at 100 adds 40 chips with
     * a payout of 20, and a loss records -20.
     */
    private final void settleBets() {
        int dealerTotal = getTotal(-1, 0);
        for (int i = 0; i < playerCount; i++) {
            for (int j = 0; j < playerCount; j++) {
                for (int k = 0; k < getHandCount(j); k++) {
                    int stake;
                    // Hands with a nonzero payout, such as naturals paid early, are skipped.
                    if ((stake = stakes[i][j][k]) > 0 && this.payouts[i][j][k] == 0) {
                        int playerTotal = getTotal(j, k);
                        int amount = 0;
                        if (playerTotal <= 21) {
                            if (playerTotal <= dealerTotal && dealerTotal <= 21) {
                                if (playerTotal == dealerTotal && (isBlackjack(j) && isBlackjack(-1) || !isBlackjack(-1))) {
                                    amount = stake;
                                }
                            } else {
                                amount = (100 + payoutTable[variant][0]) * stake / 100;
                            }
                        }
                        chips[i] += amount;
                        this.payouts[i][j][k] = amount - stake;
                    }
                }
            }
        }
    }

    /**
     * Returns insurance plus payoutTable[variant][2] percent and keeps only the profit: 10 at 200
     * adds 30 chips and leaves 20.
     */
    private final void applyInsurancePayout() {
        for (int i = 0; i < playerCount; i++) {
            if (hasInsurance(i)) {
                int amount = insurance[i];
                int rate = payoutTable[variant][2];
                int paid = (100 + rate) * amount / 100;
                chips[i] += paid;
                int profit = rate * amount / 100;
                insurance[i] = profit;
            }
        }
    }

    /**
     * Lost insurance turns negative so getNetResult subtracts it.
     */
    private final void loseInsurance() {
        for (int i = 0; i < playerCount; i++) {
            if (hasInsurance(i)) {
                int amount = insurance[i];
                insurance[i] = -amount;
            }
        }
    }

    /**
     * Reads what saveHands writes: queue, seats, phase, cursor, hands, per-seat chips and stakes,
     * then the shoe. initHands runs once playerCount is known and before hands and stakes are
     * filled.
     */
    private void loadHands(DataInputStream stream) throws IOException {
        int count = stream.readInt();
        queueLength = 0;
        queueTail = 0;
        for (int i = 0; i < count; i++) {
            enqueue(stream.readInt());
        }
        queueLength = count;
        queueHead = stream.readInt();
        queueTail = stream.readInt();
        playerCount = stream.readInt();
        initHands();
        chips = new int[playerCount];
        kind = stream.readInt();
        cursorRow = stream.readInt();
        cursorCol = stream.readInt();
        humanSeat = stream.readInt();
        variant = stream.readInt();
        tableStyle = stream.readInt();
        for (int i = -1; i < playerCount; i++) {
            byte hands = stream.readByte();
            handCounts[1 + i] = hands;
            for (int j = 0; j < hands; j++) {
                handTotals[1 + i][j] = stream.readByte();
                handCards[1 + i][j] = readStack(stream, handCards[1 + i][j]);
            }
            if (i >= 0) {
                insurance[i] = stream.readInt();
                chips[i] = stream.readInt();
                byte key = stream.readByte();
                int stake = stream.readInt();
                int payout = stream.readInt();
                // Stake entries end at key 0 with stake and payout -1; a real entry for owner 0,
                // seat 0, hand 0 also has key 0 but not those values.
                while (key != 0 || stake != -1 || payout != -1) {
                    int owner = key >> 5 & 7;
                    int seat = key >> 2 & 7;
                    int hand = key & 3;
                    staked[owner][seat][hand] = true;
                    stakes[owner][seat][hand] = stake;
                    payouts[owner][seat][hand] = payout;
                    key = stream.readByte();
                    stake = stream.readInt();
                    payout = stream.readInt();
                }
            }
        }
        // Cards come back from single bytes, which hold every card the shoe encodes, up to 4 * 16
        // + 13.
        int deckLength = stream.readInt();
        if (deck == null || deck.length != deckLength) {
            deck = new int[deckLength];
        }
        deckTop = stream.readInt();
        reshuffleAt = stream.readInt();
        reshuffleNeeded = stream.readBoolean();
        for (int i = 0; i < deckLength; i++) {
            deck[i] = stream.readByte();
        }
    }

    /**
     * Writes the table's dynamic state; the order must match loadHands.
     */
    private void saveHands(DataOutputStream stream) throws IOException {
        stream.writeInt(queueLength);
        for (int i = 0; i < queueLength; i++) {
            stream.writeInt(queue[i]);
        }
        stream.writeInt(queueHead);
        stream.writeInt(queueTail);
        stream.writeInt(playerCount);
        stream.writeInt(kind);
        stream.writeInt(cursorRow);
        stream.writeInt(cursorCol);
        stream.writeInt(humanSeat);
        stream.writeInt(variant);
        stream.writeInt(tableStyle);
        for (int i = -1; i < playerCount; i++) {
            int hands = handCounts[1 + i];
            stream.writeByte(hands);
            for (int j = 0; j < hands; j++) {
                stream.writeByte(handTotals[1 + i][j]);
                writeStack(stream, handCards[1 + i][j]);
            }
            if (i >= 0) {
                stream.writeInt(insurance[i]);
                stream.writeInt(chips[i]);
                for (int j = 0; j < playerCount; j++) {
                    for (int k = 0; k < 2; k++) {
                        if (staked[i][j][k]) {
                            // Each flagged stake gets a key of owner in 3 bits, seat in 3 bits and
                            // hand in 2 bits, then its stake and payout.
                            stream.writeByte(i << 5 | j << 2 | k);
                            stream.writeInt(stakes[i][j][k]);
                            stream.writeInt(payouts[i][j][k]);
                        }
                    }
                }
                stream.writeByte(0);
                stream.writeInt(-1);
                stream.writeInt(-1);
            }
        }
        int deckLength = deck.length;
        stream.writeInt(deckLength);
        stream.writeInt(deckTop);
        stream.writeInt(reshuffleAt);
        stream.writeBoolean(reshuffleNeeded);
        for (int i = 0; i < deckLength; i++) {
            stream.writeByte(deck[i]);
        }
    }

    /**
     * A stack is an int[1][]: [0][0] holds the size and the items follow, and the outer array lets
     * growth swap in a larger inner one.
     */
    private static int[][] newStack() {
        return newSizedStack(4);
    }

    private static int[][] newSizedStack(int capacity) {
        return new int[1][1 + capacity];
    }

    private static int stackSize(int[][] stack) {
        return stack[0][0];
    }

    private static void clearStack(int[][] stack) {
        stack[0][0] = 0;
    }

    private static int stackGet(int[][] stack, int index) {
        return stack[0][1 + index];
    }

    private static int stackPop(int[][] stack) {
        int index = --stack[0][0];
        return stack[0][1 + index];
    }

    private static void stackPush(int[][] stack, int value) {
        stackGrow(stack, 1);
        int index = stack[0][0];
        stack[0][1 + index - 1] = value;
    }

    /**
     * Changes the size by count; on growth the capacity doubles until it fits: size 11 on a
     * capacity of 10 grows it to 20.
     */
    private static final void stackGrow(int[][] stack, int count) {
        stack[0][0] += count;
        if (count > 0) {
            int size = stack[0][0];
            int capacity = stack[0].length - 1;
            if (size <= capacity) {
                return;
            }
            for (; capacity < size; capacity <<= 1) {}
            int[] expanded = new int[capacity + 1];
            System.arraycopy(stack[0], 0, expanded, 0, stack[0].length);
            stack[0] = expanded;
        }
    }

    /**
     * An empty stack yields Integer.MIN_VALUE.
     */
    private static int stackPeek(int[][] stack) {
        int top;
        if ((top = stack[0][0]) == 0) {
            return Integer.MIN_VALUE;
        }
        return stack[0][1 + top - 1];
    }

    /**
     * Replaces the contents with exactly these values.
     */
    private static void stackSet(int[][] stack, int[] values) {
        int[] stored = new int[values.length + 1];
        stored[0] = values.length;
        System.arraycopy(values, 0, stored, 1, values.length);
        stack[0] = stored;
    }

    /**
     * -1 marks a null stack; otherwise the size byte and the items are written.
     */
    private static void writeStack(DataOutputStream stream, int[][] stack) throws IOException {
        if (stack == null) {
            stream.writeByte(-1);
            return;
        }
        int size = stackSize(stack);
        stream.writeByte(size);
        for (int index = 0; index < size; index++) {
            stream.writeInt(stackGet(stack, index));
        }
    }

    /**
     * Reuses the given stack when there is one; a negative size byte returns null.
     */
    private static int[][] readStack(DataInputStream stream, int[][] stack) throws IOException {
        byte size;
        if ((size = stream.readByte()) >= 0 && size < 128) {
            int[][] result;
            if (stack != null) {
                result = stack;
                clearStack(stack);
            } else {
                result = newStack();
            }
            for (int index = 0; index < size; index++) {
                stackPush(result, stream.readInt());
            }
            return result;
        }
        return null;
    }

    /**
     * Goal 9 tables in mode 1, which show hints.
     */
    public static final boolean isSpecialRound() {
        if (mode == 1 && levelData != null && levelData[stage][0] == 9) {
            return true;
        }
        return false;
    }

    /**
     * In mode 2, whether the seat whose turn it is has stopped standing.
     */
    public static final boolean isTurnOver() {
        if (mode == 2 && !standing[turnIndex]) {
            return true;
        }
        return false;
    }
}
