/*
 * libheartsfree-engine: the Hearts rules, move history and computer players behind
 * uk.co.zalnovik.heartsfree.HeartsGridView's native eng_* methods.
 *
 * Cards are suit * 16 + rank (hearts 0, diamonds 1, clubs 2, spades 3; ranks 2..14). A move is
 * {type, card1, card2, card3, player}; the player is only reported, never read when a move is
 * applied. Each deal comes from the seed and the hand number alone, so replaying the recorded
 * moves from the seed rebuilds any position.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <string.h>

enum { STAGE_NONE, STAGE_DEAL, STAGE_PASS, STAGE_TAKE, STAGE_PLAY, STAGE_TRICK, STAGE_HAND,
	STAGE_HAND_SFTM, STAGE_GAME_OVER };
enum { MOVE_INVALID, MOVE_DEAL, MOVE_PASS, MOVE_TAKE, MOVE_PLAY, MOVE_TRICK, MOVE_HAND, MOVE_HAND_ALT };
enum { GAME_CONTINUES, GAME_INVALID, GAME_PLAYER0_WIN, GAME_DRAW = 6 };
enum { PASS_LEFT, PASS_RIGHT, PASS_OPPOSITE, PASS_NONE };

#define HEARTS 0
#define DIAMONDS 1
#define SPADES 3
#define SUIT(c) ((c) / 16)
#define RANK(c) ((c) % 16)
#define BIT(c) (1ULL << (c))
#define TWO_OF_CLUBS 34
#define QUEEN_OF_SPADES 60
#define JACK_OF_DIAMONDS 27
#define NO_SEAT 99
#define MAX_HISTORY 16384
#define MAX_HANDS 1024
#define MAX_LEGAL 286 /* 13 choose 3 */

typedef struct {
	int type, card[3], player;
} Move;

typedef struct {
	int initialised, seed, rules;
	int stage, current, dealer, hand;
	int cards[4][13], count[4];
	int passed[4][3];
	int table[4], leader, tricks, heartsBroken, lastWinner;
	int totals[4];   /* before this hand */
	int handPts[4];  /* this hand, the jack of diamonds included */
	int penalty[4];  /* hearts and the queen of spades taken this hand */
	int jackTaker;
	uint64_t played; /* cards played this hand, the table's included */
	int voidIn[4][4];
} Game;

typedef struct {
	Game game;
	Move legal[MAX_LEGAL];
	int legalCount;
	Move history[MAX_HISTORY];
	int historyCurrent, historyTotal;
	int handResults[MAX_HANDS][4];
	int handsDone;
} Live;

static Live live;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* ---------------------------------------------------------------- rules */

static int limitOf(const Game *g) { return g->rules % 1000 ? g->rules % 1000 : 100; }
static int jackRule(const Game *g) { return (g->rules % 10000) / 1000 >= 1; }
static int moonChoice(const Game *g) { return g->rules / 10000 >= 1; }
static int passMode(const Game *g) { return g->hand % 4; }

static int passTarget(const Game *g, int p)
{
	switch (passMode(g)) {
	case PASS_LEFT: return (p + 1) % 4;
	case PASS_RIGHT: return (p + 3) % 4;
	default: return (p + 2) % 4;
	}
}

static uint64_t nextRandom(uint64_t *state)
{
	uint64_t z = (*state += 0x9E3779B97F4A7C15ULL);
	z = (z ^ (z >> 30)) * 0xBF58476D1CE4E5B9ULL;
	z = (z ^ (z >> 27)) * 0x94D049BB133111EBULL;
	return z ^ (z >> 31);
}

static void sortCards(int *cards, int n)
{
	for (int i = 1; i < n; i++)
		for (int j = i; j > 0 && cards[j - 1] > cards[j]; j--) {
			int t = cards[j];
			cards[j] = cards[j - 1];
			cards[j - 1] = t;
		}
}

static int holds(const Game *g, int p, int card)
{
	for (int i = 0; i < g->count[p]; i++)
		if (g->cards[p][i] == card)
			return 1;
	return 0;
}

static void removeCard(Game *g, int p, int card)
{
	for (int i = 0; i < g->count[p]; i++)
		if (g->cards[p][i] == card) {
			memmove(&g->cards[p][i], &g->cards[p][i + 1], (g->count[p] - i - 1) * sizeof(int));
			g->count[p]--;
			return;
		}
}

static int holderOf(const Game *g, int card)
{
	for (int p = 0; p < 4; p++)
		if (holds(g, p, card))
			return p;
	return 0;
}

static int cardsOnTable(const Game *g)
{
	int n = 0;
	for (int p = 0; p < 4; p++)
		n += g->table[p] != 0;
	return n;
}

static int trickWinner(const Game *g)
{
	int led = SUIT(g->table[g->leader]), best = g->leader;
	for (int p = 0; p < 4; p++)
		if (SUIT(g->table[p]) == led && RANK(g->table[p]) > RANK(g->table[best]))
			best = p;
	return best;
}

static void startGame(Game *g, int seed, int rules)
{
	memset(g, 0, sizeof *g);
	g->initialised = 1;
	g->seed = seed;
	g->rules = rules;
	g->stage = STAGE_DEAL;
	g->dealer = 3;
	g->current = 0;
	g->jackTaker = NO_SEAT;
}

static void deal(Game *g)
{
	int deck[52], n = 0;
	uint64_t state = (uint64_t)(uint32_t)g->seed * 0x2545F4914F6CDD1DULL + (uint64_t)g->hand;
	for (int suit = 0; suit < 4; suit++)
		for (int rank = 2; rank <= 14; rank++)
			deck[n++] = suit * 16 + rank;
	for (int i = 51; i > 0; i--) {
		int j = (int)(nextRandom(&state) % (uint64_t)(i + 1)), t = deck[i];
		deck[i] = deck[j];
		deck[j] = t;
	}
	for (int p = 0; p < 4; p++) {
		memcpy(g->cards[p], &deck[p * 13], sizeof g->cards[p]);
		sortCards(g->cards[p], 13);
		g->count[p] = 13;
	}
	memset(g->passed, 0, sizeof g->passed);
	memset(g->table, 0, sizeof g->table);
	memset(g->handPts, 0, sizeof g->handPts);
	memset(g->penalty, 0, sizeof g->penalty);
	memset(g->voidIn, 0, sizeof g->voidIn);
	g->tricks = 0;
	g->heartsBroken = 0;
	g->played = 0;
	g->jackTaker = NO_SEAT;
}

static void startPlay(Game *g)
{
	g->stage = STAGE_PLAY;
	g->leader = g->current = holderOf(g, TWO_OF_CLUBS);
}

/* The cards seat p may play now. */
static int playableCards(const Game *g, int p, int *out)
{
	int n = 0;
	const int *hand = g->cards[p];
	if (cardsOnTable(g) == 0) {
		if (g->tricks == 0 && holds(g, p, TWO_OF_CLUBS)) {
			out[0] = TWO_OF_CLUBS;
			return 1;
		}
		for (int i = 0; i < g->count[p]; i++)
			if (g->heartsBroken || SUIT(hand[i]) != HEARTS)
				out[n++] = hand[i];
	} else {
		int led = SUIT(g->table[g->leader]);
		for (int i = 0; i < g->count[p]; i++)
			if (SUIT(hand[i]) == led)
				out[n++] = hand[i];
		if (n == 0 && g->tricks == 0)
			for (int i = 0; i < g->count[p]; i++)
				if (SUIT(hand[i]) != HEARTS && hand[i] != QUEEN_OF_SPADES)
					out[n++] = hand[i];
	}
	if (n == 0) {
		memcpy(out, hand, g->count[p] * sizeof(int));
		n = g->count[p];
	}
	return n;
}

static int legalMoves(const Game *g, Move *out)
{
	int n = 0, cards[13];
	Move m = {MOVE_INVALID, {0, 0, 0}, g->current};
	switch (g->stage) {
	case STAGE_DEAL: m.type = MOVE_DEAL; out[n++] = m; break;
	case STAGE_TAKE: m.type = MOVE_TAKE; out[n++] = m; break;
	case STAGE_TRICK: m.type = MOVE_TRICK; out[n++] = m; break;
	case STAGE_HAND: m.type = MOVE_HAND; out[n++] = m; break;
	case STAGE_HAND_SFTM:
		m.type = MOVE_HAND; out[n++] = m;
		m.type = MOVE_HAND_ALT; out[n++] = m;
		break;
	case STAGE_PASS: {
		const int *hand = g->cards[g->current], c = g->count[g->current];
		m.type = MOVE_PASS;
		for (int a = 0; a < c; a++)
			for (int b = a + 1; b < c; b++)
				for (int d = b + 1; d < c; d++) {
					m.card[0] = hand[a];
					m.card[1] = hand[b];
					m.card[2] = hand[d];
					out[n++] = m;
				}
		break;
	}
	case STAGE_PLAY: {
		int c = playableCards(g, g->current, cards);
		m.type = MOVE_PLAY;
		for (int i = 0; i < c; i++) {
			m.card[0] = cards[i];
			out[n++] = m;
		}
		break;
	}
	}
	return n;
}

static int isLegal(const Game *g, const Move *m)
{
	if (g->stage == STAGE_PASS) {
		const int *c = m->card;
		return m->type == MOVE_PASS && c[0] != c[1] && c[0] != c[2] && c[1] != c[2]
			&& holds(g, g->current, c[0]) && holds(g, g->current, c[1]) && holds(g, g->current, c[2]);
	}
	Move list[MAX_LEGAL];
	int n = legalMoves(g, list);
	for (int i = 0; i < n; i++)
		if (list[i].type == m->type && (m->type != MOVE_PLAY || list[i].card[0] == m->card[0]))
			return 1;
	return 0;
}

/* This hand's result per seat; a moon shot gives the others 26, or (alt) takes 26 off the shooter. */
static void handResult(const Game *g, int alt, int *result)
{
	int shooter = -1;
	for (int p = 0; p < 4; p++) {
		result[p] = g->handPts[p];
		if (g->penalty[p] == 26)
			shooter = p;
	}
	if (shooter < 0)
		return;
	result[shooter] -= alt ? 52 : 26;
	if (!alt)
		for (int p = 0; p < 4; p++)
			if (p != shooter)
				result[p] += 26;
}

/* Applies a legal move; results of finished hands go to handResults when it is given. */
static void applyMove(Game *g, const Move *m, int (*handResults)[4], int *handsDone)
{
	int p = g->current;
	switch (m->type) {
	case MOVE_DEAL:
		deal(g);
		if (passMode(g) == PASS_NONE)
			startPlay(g);
		else {
			g->stage = STAGE_PASS;
			g->current = (g->dealer + 1) % 4;
		}
		break;
	case MOVE_PASS:
		for (int i = 0; i < 3; i++) {
			removeCard(g, p, m->card[i]);
			g->passed[p][i] = m->card[i];
		}
		g->current = (p + 1) % 4;
		if (g->passed[g->current][0] != 0)
			g->stage = STAGE_TAKE;
		break;
	case MOVE_TAKE:
		for (int from = 0; from < 4; from++) {
			int to = passTarget(g, from);
			for (int i = 0; i < 3; i++)
				g->cards[to][g->count[to]++] = g->passed[from][i];
		}
		for (int s = 0; s < 4; s++)
			sortCards(g->cards[s], g->count[s]);
		startPlay(g);
		break;
	case MOVE_PLAY: {
		int card = m->card[0];
		if (cardsOnTable(g) > 0 && SUIT(card) != SUIT(g->table[g->leader]))
			g->voidIn[p][SUIT(g->table[g->leader])] = 1;
		removeCard(g, p, card);
		g->table[p] = card;
		g->played |= BIT(card);
		if (SUIT(card) == HEARTS)
			g->heartsBroken = 1;
		if (cardsOnTable(g) == 4) {
			g->stage = STAGE_TRICK;
			g->current = trickWinner(g);
		} else
			g->current = (p + 1) % 4;
		break;
	}
	case MOVE_TRICK: {
		int w = trickWinner(g), points = 0;
		for (int s = 0; s < 4; s++) {
			int card = g->table[s];
			if (SUIT(card) == HEARTS)
				points++;
			else if (card == QUEEN_OF_SPADES)
				points += 13;
			else if (card == JACK_OF_DIAMONDS && jackRule(g)) {
				g->handPts[w] -= 10;
				g->jackTaker = w;
			}
		}
		g->penalty[w] += points;
		g->handPts[w] += points;
		g->lastWinner = w;
		memset(g->table, 0, sizeof g->table);
		g->tricks++;
		g->leader = g->current = w;
		g->stage = STAGE_PLAY;
		if (g->tricks == 13) {
			g->stage = STAGE_HAND;
			for (int s = 0; s < 4; s++)
				if (g->penalty[s] == 26 && moonChoice(g)) {
					g->stage = STAGE_HAND_SFTM;
					g->current = s;
				}
		}
		break;
	}
	case MOVE_HAND:
	case MOVE_HAND_ALT: {
		int result[4], highest = 0;
		handResult(g, m->type == MOVE_HAND_ALT, result);
		for (int s = 0; s < 4; s++) {
			g->totals[s] += result[s];
			if (g->totals[s] > highest)
				highest = g->totals[s];
		}
		if (handResults && *handsDone < MAX_HANDS)
			memcpy(handResults[(*handsDone)++], result, sizeof result);
		memset(g->handPts, 0, sizeof g->handPts);
		memset(g->penalty, 0, sizeof g->penalty);
		memset(g->passed, 0, sizeof g->passed);
		g->jackTaker = NO_SEAT;
		g->hand++;
		g->dealer = (g->dealer + 1) % 4;
		g->current = (g->dealer + 1) % 4;
		g->stage = highest >= limitOf(g) ? STAGE_GAME_OVER : STAGE_DEAL;
		break;
	}
	}
}

static int gameState(const Game *g)
{
	if (!g->initialised)
		return GAME_INVALID;
	if (g->stage != STAGE_GAME_OVER)
		return GAME_CONTINUES;
	int best = 0, shared = 0;
	for (int p = 1; p < 4; p++)
		if (g->totals[p] < g->totals[best])
			best = p;
	for (int p = 0; p < 4; p++)
		shared += g->totals[p] == g->totals[best];
	return shared > 1 && g->totals[0] == g->totals[best] ? GAME_DRAW : GAME_PLAYER0_WIN + best;
}

/* ---------------------------------------------------------------- live game and history */

static void refreshLegal(void)
{
	live.legalCount = legalMoves(&live.game, live.legal);
}

/* Rebuilds the position after the first n recorded moves. */
static void replayTo(int n)
{
	startGame(&live.game, live.game.seed, live.game.rules);
	live.handsDone = 0;
	for (int i = 0; i < n; i++)
		applyMove(&live.game, &live.history[i], live.handResults, &live.handsDone);
	live.historyCurrent = n;
	refreshLegal();
}

static int playLive(const Move *m)
{
	int ok = 0;
	pthread_mutex_lock(&lock);
	if (live.historyCurrent < MAX_HISTORY && isLegal(&live.game, m)) {
		Move recorded = *m;
		recorded.player = live.game.current;
		applyMove(&live.game, &recorded, live.handResults, &live.handsDone);
		live.history[live.historyCurrent++] = recorded;
		live.historyTotal = live.historyCurrent;
		refreshLegal();
		ok = 1;
	}
	pthread_mutex_unlock(&lock);
	return ok;
}

/* ---------------------------------------------------------------- computer player */

typedef struct {
	Game game;
	int me;
	Move moves[MAX_LEGAL];
	int moveCount;
	double cost[13];
	int samples, samplesDone;
	uint64_t random;
	Move chosen;
	int done;
} Search;

static Search search;

/* How much a card hurts to keep when passing. */
static int passDanger(const Game *g, int p, int card)
{
	int inSuit = 0;
	for (int i = 0; i < g->count[p]; i++)
		inSuit += SUIT(g->cards[p][i]) == SUIT(card);
	if (SUIT(card) == SPADES && RANK(card) >= 12)
		return inSuit >= 5 ? RANK(card) : 100 + RANK(card) - (card == QUEEN_OF_SPADES ? 0 : 20);
	if (SUIT(card) == HEARTS)
		return 30 + RANK(card);
	return RANK(card) * 2 + (inSuit <= 3 ? 10 : 0);
}

static Move choosePass(const Game *g, int p, int strength, uint64_t *random)
{
	Move m = {MOVE_PASS, {0, 0, 0}, p};
	int score[13];
	for (int i = 0; i < g->count[p]; i++)
		score[i] = passDanger(g, p, g->cards[p][i]) * 4 + (strength < 10 ? (int)(nextRandom(random) % 40) : 0);
	for (int k = 0; k < 3; k++) {
		int best = -1;
		for (int i = 0; i < g->count[p]; i++)
			if (score[i] >= 0 && (best < 0 || score[i] > score[best]))
				best = i;
		m.card[k] = g->cards[p][best];
		score[best] = -1;
	}
	return m;
}

/* The shooter takes 26 off their own score unless giving the others 26 wins the game now. */
static Move chooseMoon(const Game *g)
{
	Move m = {MOVE_HAND_ALT, {0, 0, 0}, g->current};
	int result[4], totals[4], over = 0, lowest = 1;
	handResult(g, 0, result);
	for (int p = 0; p < 4; p++) {
		totals[p] = g->totals[p] + result[p];
		over |= totals[p] >= limitOf(g);
	}
	for (int p = 0; p < 4; p++)
		if (p != g->current && totals[p] <= totals[g->current])
			lowest = 0;
	if (over && lowest)
		m.type = MOVE_HAND;
	return m;
}

/* The quick play used by every seat inside a playout: duck, dump danger, lead low. */
static int quickPlay(const Game *g)
{
	int cards[13], n = playableCards(g, g->current, cards), best = 0;
	int queenOut = !(g->played & BIT(QUEEN_OF_SPADES));
	if (n == 1)
		return cards[0];
	if (cardsOnTable(g) == 0) {
		int bestScore = 1000;
		for (int i = 0; i < n; i++) {
			int s = RANK(cards[i]) + (SUIT(cards[i]) == HEARTS ? 3 : 0)
				+ (SUIT(cards[i]) == SPADES && RANK(cards[i]) >= 12 && queenOut ? 20 : 0);
			if (s < bestScore) {
				bestScore = s;
				best = i;
			}
		}
		return cards[best];
	}
	int led = SUIT(g->table[g->leader]);
	if (SUIT(cards[0]) == led) {
		int top = RANK(g->table[trickWinner(g)]), under = -1;
		for (int i = 0; i < n; i++)
			if (RANK(cards[i]) < top && (under < 0 || RANK(cards[i]) > RANK(cards[under])))
				under = i;
		if (under >= 0)
			return cards[under];
		if (cardsOnTable(g) < 3)
			return cards[0];
		for (int i = n - 1; i >= 0; i--)
			if (cards[i] != QUEEN_OF_SPADES)
				return cards[i];
		return cards[0];
	}
	int bestScore = -1;
	for (int i = 0; i < n; i++) {
		int c = cards[i], s = RANK(c);
		if (c == QUEEN_OF_SPADES)
			s = 100;
		else if (SUIT(c) == SPADES && RANK(c) > 12 && queenOut)
			s = 60 + RANK(c);
		else if (SUIT(c) == HEARTS)
			s = 20 + RANK(c);
		if (s > bestScore) {
			bestScore = s;
			best = i;
		}
	}
	return cards[best];
}

/* Deals the cards the searcher cannot see to the other seats, keeping known voids when it can. */
static void sampleHands(Search *s, Game *g)
{
	int unseen[52], n = 0, known[4][13], knownCount[4] = {0, 0, 0, 0};
	int me = s->me, target = passTarget(g, me);
	uint64_t mine = 0, passedAway = 0;
	for (int i = 0; i < g->count[me]; i++)
		mine |= BIT(g->cards[me][i]);
	if (passMode(g) != PASS_NONE && g->passed[me][0] != 0)
		for (int i = 0; i < 3; i++)
			if (!(g->played & BIT(g->passed[me][i]))) {
				passedAway |= BIT(g->passed[me][i]);
				known[target][knownCount[target]++] = g->passed[me][i];
			}
	for (int suit = 0; suit < 4; suit++)
		for (int rank = 2; rank <= 14; rank++) {
			int c = suit * 16 + rank;
			if (!((mine | passedAway | g->played) & BIT(c)))
				unseen[n++] = c;
		}
	for (int attempt = 0; attempt < 20; attempt++) {
		int room[4], ok = 1;
		for (int p = 0; p < 4; p++) {
			room[p] = p == me ? 0 : g->count[p] - knownCount[p];
			if (p != me) {
				memcpy(g->cards[p], known[p], knownCount[p] * sizeof(int));
				g->count[p] = knownCount[p];
			}
		}
		for (int i = n - 1; i > 0; i--) {
			int j = (int)(nextRandom(&s->random) % (uint64_t)(i + 1)), t = unseen[i];
			unseen[i] = unseen[j];
			unseen[j] = t;
		}
		for (int i = 0; i < n && ok; i++) {
			int c = unseen[i], total = 0, pick;
			for (int p = 0; p < 4; p++)
				if (room[p] > 0 && (attempt == 19 || !g->voidIn[p][SUIT(c)]))
					total += room[p];
			if (total == 0) {
				ok = 0;
				break;
			}
			pick = (int)(nextRandom(&s->random) % (uint64_t)total);
			for (int p = 0; p < 4; p++)
				if (room[p] > 0 && (attempt == 19 || !g->voidIn[p][SUIT(c)])) {
					if (pick < room[p]) {
						g->cards[p][g->count[p]++] = c;
						room[p]--;
						break;
					}
					pick -= room[p];
				}
		}
		if (ok)
			break;
	}
	for (int p = 0; p < 4; p++)
		sortCards(g->cards[p], g->count[p]);
}

/* Plays the hand out quickly; the cost is the searcher's result less the others' average. */
static double playout(Game *g, int me)
{
	Move m = {MOVE_PLAY, {0, 0, 0}, 0};
	Move trick = {MOVE_TRICK, {0, 0, 0}, 0};
	int result[4];
	while (g->stage == STAGE_PLAY || g->stage == STAGE_TRICK) {
		if (g->stage == STAGE_TRICK)
			applyMove(g, &trick, NULL, NULL);
		else {
			m.card[0] = quickPlay(g);
			applyMove(g, &m, NULL, NULL);
		}
	}
	handResult(g, 0, result);
	return result[me] - (result[0] + result[1] + result[2] + result[3] - result[me]) / 3.0;
}

static void searchStart(int strength)
{
	Search *s = &search;
	pthread_mutex_lock(&lock);
	s->game = live.game;
	s->random = (uint64_t)(uint32_t)live.game.seed * 31 + (uint64_t)live.historyCurrent;
	pthread_mutex_unlock(&lock);

	s->me = s->game.current;
	s->moveCount = legalMoves(&s->game, s->moves);
	s->done = 1;
	memset(&s->chosen, 0, sizeof s->chosen);
	if (s->moveCount == 0)
		return;
	s->chosen = s->moves[0];
	if (s->moveCount == 1)
		return;
	if (s->game.stage == STAGE_PASS)
		s->chosen = choosePass(&s->game, s->me, strength, &s->random);
	else if (s->game.stage == STAGE_HAND_SFTM)
		s->chosen = chooseMoon(&s->game);
	else {
		memset(s->cost, 0, sizeof s->cost);
		s->samples = 2 + 3 * (strength > 0 ? strength : 1);
		s->samplesDone = 0;
		s->done = 0;
	}
}

/* One slice of the search: a few sampled deals, each played out after every candidate card. */
static int searchContinue(void)
{
	Search *s = &search;
	if (s->done)
		return 1;
	for (int slice = 0; slice < 4 && s->samplesDone < s->samples; slice++, s->samplesDone++) {
		Game sample = s->game;
		sampleHands(s, &sample);
		for (int i = 0; i < s->moveCount; i++) {
			Game g = sample;
			applyMove(&g, &s->moves[i], NULL, NULL);
			s->cost[i] += playout(&g, s->me);
		}
	}
	if (s->samplesDone < s->samples)
		return 0;
	int best = 0;
	for (int i = 1; i < s->moveCount; i++)
		if (s->cost[i] < s->cost[best])
			best = i;
	s->chosen = s->moves[best];
	s->done = 1;
	return 1;
}

/* ---------------------------------------------------------------- JNI */

#define JNI(type, name) JNIEXPORT type JNICALL Java_uk_co_zalnovik_heartsfree_HeartsGridView_eng_1##name

static jintArray toJava(JNIEnv *env, const int *values, int n)
{
	jintArray array = (*env)->NewIntArray(env, n);
	(*env)->SetIntArrayRegion(env, array, 0, n, (const jint *)values);
	return array;
}

static jintArray moveToJava(JNIEnv *env, const Move *m)
{
	int v[5] = {m->type, m->card[0], m->card[1], m->card[2], m->player};
	return toJava(env, v, 5);
}

static Move moveFromJava(JNIEnv *env, jintArray array)
{
	jint v[4] = {0, 0, 0, 0};
	Move m;
	(*env)->GetIntArrayRegion(env, array, 0, 4, v);
	m.type = v[0];
	m.card[0] = v[1];
	m.card[1] = v[2];
	m.card[2] = v[3];
	m.player = 0;
	return m;
}

JNI(jboolean, initNewGame)(JNIEnv *env, jobject self, jint seed, jint rules)
{
	pthread_mutex_lock(&lock);
	startGame(&live.game, seed, rules);
	live.historyCurrent = live.historyTotal = live.handsDone = 0;
	refreshLegal();
	pthread_mutex_unlock(&lock);
	return JNI_TRUE;
}

JNI(jint, getGameStage)(JNIEnv *env, jobject self) { return live.game.stage; }
JNI(jint, getCurrentPlayer)(JNIEnv *env, jobject self) { return live.game.current; }
JNI(jint, getPassMode)(JNIEnv *env, jobject self) { return passMode(&live.game); }
JNI(jint, getHeartsBroken)(JNIEnv *env, jobject self) { return live.game.heartsBroken; }
JNI(jint, getDealer)(JNIEnv *env, jobject self) { return live.game.dealer; }
JNI(jint, getLastWinner)(JNIEnv *env, jobject self) { return live.game.lastWinner; }
JNI(jint, testGameState)(JNIEnv *env, jobject self) { return gameState(&live.game); }
JNI(jint, getCurrentMoveInHistory)(JNIEnv *env, jobject self) { return live.historyCurrent; }
JNI(jint, getTotalMovesInHistory)(JNIEnv *env, jobject self) { return live.historyTotal; }

JNI(jintArray, getHandCards)(JNIEnv *env, jobject self, jint p)
{
	int v[13];
	for (int i = 0; i < 13; i++)
		v[i] = p >= 0 && p < 4 && i < live.game.count[p] ? live.game.cards[p][i] : -1;
	return toJava(env, v, 13);
}

JNI(jintArray, getTableCards)(JNIEnv *env, jobject self) { return toJava(env, live.game.table, 4); }
JNI(jintArray, getPassCards)(JNIEnv *env, jobject self) { return toJava(env, &live.game.passed[0][0], 12); }

JNI(jintArray, getScoreData)(JNIEnv *env, jobject self)
{
	int v[9];
	for (int p = 0; p < 4; p++) {
		v[p] = live.game.totals[p] + live.game.handPts[p];
		v[p + 4] = live.game.handPts[p];
	}
	v[8] = live.game.jackTaker;
	return toJava(env, v, 9);
}

/* Each finished hand's result, four seats a hand. */
JNI(jintArray, getScoreTableData)(JNIEnv *env, jobject self)
{
	return toJava(env, &live.handResults[0][0], live.handsDone * 4);
}

JNI(jint, generateLegalMoves)(JNIEnv *env, jobject self)
{
	refreshLegal();
	return live.legalCount;
}

/* A move of the legal list, or with -1 the computer's choice. */
JNI(jintArray, getMoveData)(JNIEnv *env, jobject self, jint index)
{
	Move none = {MOVE_INVALID, {0, 0, 0}, 0};
	if (index == -1)
		return moveToJava(env, &search.chosen);
	return moveToJava(env, index >= 0 && index < live.legalCount ? &live.legal[index] : &none);
}

JNI(jintArray, getMoveFromHistory)(JNIEnv *env, jobject self, jint index)
{
	Move none = {MOVE_INVALID, {0, 0, 0}, 0};
	return moveToJava(env, index >= 0 && index < live.historyTotal ? &live.history[index] : &none);
}

JNI(jboolean, isMoveLegal)(JNIEnv *env, jobject self, jintArray move)
{
	Move m = moveFromJava(env, move);
	return isLegal(&live.game, &m) ? JNI_TRUE : JNI_FALSE;
}

JNI(jboolean, playUserMove)(JNIEnv *env, jobject self, jintArray move)
{
	Move m = moveFromJava(env, move);
	return playLive(&m) ? JNI_TRUE : JNI_FALSE;
}

JNI(void, playAIMove)(JNIEnv *env, jobject self)
{
	playLive(&search.chosen);
}

JNI(jboolean, generateAIMove_1Start)(JNIEnv *env, jobject self, jint strength, jint style)
{
	searchStart(strength);
	return search.moveCount > 0 ? JNI_TRUE : JNI_FALSE;
}

JNI(jboolean, generateAIMove_1Continue)(JNIEnv *env, jobject self)
{
	return searchContinue() ? JNI_TRUE : JNI_FALSE;
}

JNI(void, rewindSingleMove)(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	if (live.historyCurrent > 0)
		replayTo(live.historyCurrent - 1);
	pthread_mutex_unlock(&lock);
}

JNI(void, jumpToGivenMove)(JNIEnv *env, jobject self, jint n)
{
	pthread_mutex_lock(&lock);
	replayTo(n < 0 ? 0 : n > live.historyTotal ? live.historyTotal : n);
	pthread_mutex_unlock(&lock);
}
