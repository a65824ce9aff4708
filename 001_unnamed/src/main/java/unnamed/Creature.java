/*
 * Creature keeps the player's score, gained and spent counters, a play/pause mode and an event
 * phase, and drives four oscillating values whose last six samples are kept per source in history.
 * start or reset prepares the state; update advances the phase clock each tick while checkTriggers
 * may begin a new event, and processTurn steps the values and then either opens a plot or re-rolls
 * speeds. Events in phases 2 to 9 push one value up or down through kind and delta, which
 * stepAngles applies. Stats and arrays are saved to and restored from fixed slots of
 * GameContext.store.
 */
package unnamed;

public class Creature {
	// modes set by start and setSuspended, the empty queued mode, and samples kept per source
	public static final byte NONE = 0, PLAY = 10, PAUSE = 11;
	public static final int MAX_STEPS = 6;
	// offsets of the four-entry blocks inside values
	private static int anglesStart = 0, speedsStart = 4, valuesStart = 8, spareStart = 12;
	public int values[];
	private byte mode, savedMode = 0, queuedMode, phase;
	public int tick;
	private boolean suspended;
	private long score = 0;
	/**
	 * history holds MAX_STEPS samples for each of four sources, source s at indices s*6 to s*6+5,
	 * with the newest sample last.
	 */
	public int history[], trail[], delta, strength, baseValue;
	public byte kind;
	public int gained = 0, spent = 0, stage, lastIndex;
	public long elapsed = 0;
	public Creature() {
		mode = 0;
		stage = 0;
		queuedMode = NONE;
		if (history == null)
			history = new int[24];
		if (trail == null)
			trail = new int[24];
		if (values == null)
			values = new int[16];
	}
	public void start(boolean wake) {
		queuedMode = NONE;
		stage = 1;
		setScore(7500000);
		loadStats(wake);
		randomizeAngles();
		if (wake) {
			// A restored game reads its saved arrays instead of stepping angles again.
			loadArrays();
		} else {
			// A new game steps MAX_STEPS times so every history slot holds a computed sample
			// rather than zero.
			int step;
			for (step = 0; step < MAX_STEPS; step++)
				stepAngles();
		}
		mode = PLAY;
		resetCounters(0);
		// Restored counters are read after resetCounters, which would otherwise zero them.
		if (wake) {
			gained = GameContext.store.getIntSlot(17, 94);
			spent = GameContext.store.getIntSlot(18, 95);
		}
		GameContext.board.startGame(wake);
	}
	public void resetCounters(int firstFocusIndex) {
		gained = 0;
		spent = 0;
		lastIndex = firstFocusIndex;
	}
	public void reset() {
		setScore(0);
		setMode((byte) 0);
		setPhase((byte) 0);
		GameContext.board.release();
	}

	public void setQueuedMode(byte notice) {
		queuedMode = notice;
	}

	public byte getQueuedMode() {
		return queuedMode;
	}

	public byte getPhase() {
		return phase;
	}

	public void loadStats(boolean wake) {
		GameContext.board.focusCell = null;
		// A restore reads five stats and leaves kind as it is, while a new game also clears kind
		// and starts baseValue at -240.
		if (wake) {
			RecordStorage store = GameContext.store;
			tick = store.getIntSlot(62, 139);
			phase = store.getByteSlot(63, 140);
			baseValue = store.getIntSlot(64, 141);
			delta = store.getIntSlot(65, 142);
			strength = store.getIntSlot(66, 143);
		} else {
			delta = 0;
			strength = 0;
			kind = 0;
			tick = 0;
			baseValue = -240;
		}
	}

	public void saveStats() {
		RecordStorage store = GameContext.store;
		store.setIntSlot(62, 139, tick);
		store.setByteSlot(63, 140, phase);
		store.setIntSlot(64, 141, baseValue);
		store.setIntSlot(65, 142, delta);
		store.setIntSlot(66, 143, strength);
	}

	public void setPhase(byte action) {
		// Every phase change restarts tick, so update and maybeTrigger measure time from that
		// change.
		tick = 0;
		switch (action) {
		case 0:
			GameContext.screen.score = 0;
			delta = 0;
			break;
		case 1:
			break;
		default:
			// Phases 2 to 9 set baseValue from the board step index plus 122 and draw a strength
			// from 10 to 24.
			baseValue = GameContext.board.getStepIndex() + 122;
			strength = 10 + Math.abs(Assets.random.nextInt()) % 15;
			GameContext.screen.playSound(3);
			break;
		}
		phase = action;
	}

	private void maybeTrigger() {
		// In phase 0 only, after 240 ticks the limit grows with time and is compared with the
		// current milliseconds modulo 100; at tick 300 it is 60*33/100 = 19. The chosen phase is 2
		// to 9.
		if (getPhase() == 0 && tick > 240
				&& Math.abs((int) System.currentTimeMillis() % 100) < (tick - 240) * 33 / 100)
			setPhase((byte) (2
					+ Math.abs(Assets.random.nextInt()) % 8));
		// A started event moves the phase off 0, so this check runs only if the first did not
		// fire; its chance grows with the number of owned plots.
		if (getPhase() == 0 && tick > 200
				&& Math.abs((int) System.currentTimeMillis() % 100) < GameContext.board.countOwnedPlots())
			trySpawn();
	}

	private void trySpawn() {
		// Up to 20 random cells are tried, and the loop ends early once a sellable plot is
		// focused, because setPhase(1) moves the phase off 0.
		if (GameContext.board.countOwnedPlots() > 0)
			for (int attempt = 0; GameContext.creature.getPhase() == 0
					&& attempt < 20; attempt++) {
				int col = Math.abs(Assets.random.nextInt()) % GameContext.board.cols;
				int row = Math.abs(Assets.random.nextInt()) % GameContext.board.rows;
				Plot p;
				if ((p = GameContext.board.cellAt(col, row)).canSell()) {
					GameContext.board.setFocus(p);
					GameContext.screen.tryMoveCursor(p.getCol(), p.getRow());
					GameContext.creature.setPhase((byte) 1);
				}
			}
	}

	public long getScore() {
		return score;
	}

	public int getClampedScore() {
		// Values above 999999999 are reported as 999999999 so the result fits an int.
		if (score > 999999999)
			return 999999999;
		return (int) score;
	}

	public void setScore(long value) {
		score = value;
	}

	public long addScore(int amt) {
		score += amt;
		gained += amt;
		return score;
	}

	public long subtractScore(int amt) {
		score -= amt;
		spent += amt;
		return score;
	}

	public boolean canAfford(int amt) {
		return score >= amt ? true : false;
	}

	public byte getMode() {
		return mode;
	}

	public void setMode(byte m) {
		if (m != mode)
			mode = m;
	}

	public void update() {
		++tick;
		switch (getPhase()) {
		case 0:
			break;
		case 1:
			// In phase 1 the board's focus advances once tick reaches 21.
			if (tick >= 21)
				GameContext.board.advanceFocus();
			break;
		default:
			int amount = 0;
			// Event phases end at tick 122, returning to phase 0 and showing the result screen.
			if (tick >= 122) {
				GameContext.creature.setPhase((byte) 0);
				GameContext.screen.showResultScreen();
				break;
			}
			// Before tick 61 amount rises in integer steps: at tick 30 with strength 20, 30*100/61
			// = 49 and 49*20/100 = 9. From 61 to 90 it holds at strength.
			if (tick < 61)
				amount = tick * 100 / 61 * strength / 100;
			else if (tick < 91)
				amount = strength;
			else
				amount = (tick - 91) * 100 / 31 * strength / 100;
			// Each pair of phases targets source kind-1, the even phase adding amount and the odd
			// phase subtracting it.
			kind = 0;
			delta = 0;
			switch (getPhase()) {
			case 2:
				kind = 3;
				delta = amount;
				break;
			case 3:
				kind = 3;
				delta = -amount;
				break;
			case 4:
				kind = 4;
				delta = amount;
				break;
			case 5:
				kind = 4;
				delta = -amount;
				break;
			case 6:
				kind = 1;
				delta = amount;
				break;
			case 7:
				kind = 1;
				delta = -amount;
				break;
			case 8:
				kind = 2;
				delta = amount;
				break;
			case 9:
				kind = 2;
				delta = -amount;
				break;
			}
		}
	}
	public void checkTriggers() {
		maybeTrigger();
	}

	public void processTurn() {
		int boardPhase = GameContext.board.getPhase();
		stepAngles();
		// Outside board phases 0 and 26 a plot is chosen; in those two phases the camera updates
		// and every speed is re-rolled to 5 to 14.
		if (boardPhase != 0 && boardPhase != 26) {
			chooseTarget();
		} else {
			GameContext.screen.updateCamera();
			for (int s = 0; s < 4; s++)
				values[speedsStart + s] = Math.abs(Assets.random.nextInt()) % 10
						+ 5;
		}
	}

	public void idle() {
		GameContext.screen.startRound();
	}
	public void chooseTarget() {
		Plot focus = null;
		int col = 0, row = 0;
		// Starting at 100 means only plots with health below 100 qualify; the strict comparison
		// keeps the first lowest plot found, scanning columns then rows.
		byte bestHealth = 100;
		for (int j = 0; j < GameContext.board.cols; j++)
			for (int k = 0; k < GameContext.board.rows; k++) {
				Plot p = GameContext.board.cellAt(j, k);
				if (p.isBusy() && p.getTenant() != null && !p.isPaused()
						&& p.getHealth() < bestHealth) {
					bestHealth = p.getHealth();
					focus = p;
					col = j;
					row = k;
				}
			}
		if (focus != null)
			GameContext.screen.openPlot(col, row, focus);
	}

	public void randomizeAngles() {
		for (int s = 0; s < 4; s++) {
			// Source s starts at an angle from s*90 to s*90+89, spreading the four over the
			// circle, with a speed of 5 to 14 degrees per step.
			values[speedsStart + s] = Math.abs(Assets.random.nextInt()) % 10 + 5;
			values[anglesStart + s] = Math.abs(Assets.random.nextInt()) % 90
					+ s * 90;
		}
		stepAngles();
	}

	private void loadArrays() {
		RecordStorage s = GameContext.store;
		s.readIntsSlot(68, 145, history);
		s.readIntsSlot(69, 146, trail);
		s.readIntsSlot(70, 147, values);
	}

	private void stepAngles() {
		int jitter = 5;
		for (int i = 0; i < 4; i++) {
			// The angle advances by its speed and wraps at 360; the table value is then scaled to
			// 33 percent, so 60 becomes 19.
			values[anglesStart + i] += values[speedsStart + i];
			values[anglesStart + i] = values[anglesStart + i] % 360;
			values[valuesStart + i] = lookup(values[anglesStart + i]);
			values[valuesStart + i] = (values[valuesStart + i] * 33) / 100;
			// kind 1 to 4 selects source 0 to 3; kind 0 adds delta to none.
			if (i == kind - 1)
				values[valuesStart + i] = values[valuesStart + i] + delta;
			// Jitter adds -5 to 4, then the value is floored at -99.
			values[valuesStart + i] += Math.abs(Assets.random.nextInt()) % (jitter * 2)
					- jitter;
			if (values[valuesStart + i] < -99)
				values[valuesStart + i] = -99;
			// The source's six samples shift one place left, dropping the oldest, and the new
			// value fills the last slot.
			for (int h = 0; h < 5; h++)
				history[i * MAX_STEPS + h] = history[i * MAX_STEPS + h + 1];
			history[i * MAX_STEPS + 5] = getValue(i);
		}
	}

	public int getValue(int index) {
		return values[valuesStart + index];
	}

	public int getHistory(int source, int sample) {
		return history[source * MAX_STEPS + sample];
	}

	public int lookup(int deg) {
		// one table entry per 18 degrees
		int index = (deg % 360) / (360 / 20);
		return Bootstrap.getMainResource()[5025 + index];
	}

	public void settle() {
	}
	public void setSuspended(boolean suspend) {
		// Repeating the current state returns early so savedMode is not overwritten with PAUSE.
		if (suspend == suspended)
			return;
		if (suspend) {
			suspended = true;
			savedMode = getMode();
			setMode(PAUSE);
			SoundPlayer.stopLast();
			SoundPlayer.disable();
		} else {
			suspended = false;
			setMode(savedMode);
			// Audio resumes only if sound is enabled; it was turned off unconditionally on
			// suspension.
			if (GameContext.soundEnabled)
				SoundPlayer.enable();
		}
		GameContext.screen.setSuspended(suspend);
	}
}
