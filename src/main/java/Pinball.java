/*
 * Runs a pinball table's simulation and rules: ball motion, wall bounces, flippers, nudges and
 * tilt, scoring and lamp sequences. The table is a 100x280 grid of 2-bit cells unpacked from a
 * mask resource. Each frame, tick moves the fixed-point ball, samples a 7x7 window of cells around
 * it to find a wall normal and reflect the velocity, and calls checkTargets and checkRamps when
 * the ball is on a trigger or bumper cell. raiseFlippers and lowerFlippers copy stored pad cells
 * into that grid, so later ticks collide with the moved flipper. Every award goes through
 * addScore, and a game runs reset, startGame, repeated tick calls, then loseBall.
 */
import javax.microedition.lcdui.Image;

/**
 * The core of the pinball game.
 * Handles the physics of the ball and the
 * game state.
 */
public class Pinball
{
	static final int SHAKE_LIMIT = 5;
	static final int KICK_LIMIT = 5;
	/**
	 * Points for lighting one rollover or target before any group bonus; addScore still applies
	 * the multiplier.
	 */
	static final int SCORE_STEP = 100;
	static final int TABLE_HEIGHT = 280;
	/** Shift from tile to canvas */
	static final int GRID_SHIFT = 4;
	/**
	 * 16, so TILE_ROWS is 280/16+1 = 18.
	 */
	static final int TILE_SIZE = 1 << GRID_SHIFT;
	static final int TILE_ROWS = TABLE_HEIGHT/TILE_SIZE + 1;

	/** X position for ball after launch */
	static final int START_X = 98304;
	/** Y position for ball after launch */
	static final int START_Y = 270336;
	/** X speed factor for ball at launch */
	static final int START_ANGLE = 0;
	/** Ball initial velocity */
	static final int LAUNCH_SPEED = -3072;

	/** Score needed for getting an extra ball */
	public static final int BONUS_THRESHOLD = 100000;

	/** Currently collected score */
	int score = 0;
	/** Remaining number of lives */
	int lives = 3;
	/**
	 * Set to 2 through 6 each time the five top rollovers are completed, and back to 1 in
	 * loseBall; addScore multiplies every award by it.
	 */
	int multiplier = 1;

	/** Whether the user may launch the ball */
	boolean canLaunch = true;
	/** Score needed for next extra ball */
	int nextExtraBall = Pinball.BONUS_THRESHOLD;

	int floorLimit = -Pinball.BONUS_THRESHOLD;
	/**
	 * Fixed-point scale: one table cell is 1024 position units, so ballX >> 10 gives the cell
	 * column. START_X 98304 is column 96 and START_Y 270336 is row 264.
	 */
	int ONE_UNIT = 1 << (GRID_SHIFT + 6);

	/** Time for end of night shift */
	int nightShiftEnd = -1;
	/** Ramp bonuses successively picked up */
	int rampBonusCount = 0;

	/** Top-left pixel of each of the four pad images */
	int[][] padImagePositions =
	{{52,68},{72,67},{32,255},{51,255}};
	/** Top-left cell of each of the four pad areas in the table bitmap */
	int[][] padMaskPositions =
	{{53,68},{72,68},{33,255},{51,255}};
	
	/**
	 * [pad][0] holds the table's own 16x18 cells, used for the lowered flipper, and [pad][1] holds
	 * the raised shape. buildPadMasks fills both and restoreTile copies them back.
	 */
	byte[][][] padMasks;

	/**
	 * The four ramp entry zones; the switch in checkRamps relies on this order.
	 */
	HitZone[] ramps;
	/**
	 * Tested by checkTargets in array order, and only the first target pressed in a tick is
	 * handled.
	 */
	TouchButton[] targets;
	/**
	 * Two gate overlays drawn into tableBitmap by targets 0 and 1; startGame redraws them using
	 * their flipped flag.
	 */
	TileSheet[] laneGates;

	/** Active ramp, if any */
	HitZone activeRamp = null;

	/** Score light groups */
	AnimatedEntity[][] lights;

	/**
	 * One byte per cell, 100 columns by 280 rows, row-major. 0 is open, 1 is wall, 2 is bumper
	 * wall and 3 is a non-solid trigger cell that makes tick look for targets and ramps.
	 */
	byte[] tableBitmap;

	/**
	 * Per-cell push for the 7x7 window sampled by tick, indexed 7*row+column over 49 entries. The
	 * high 16 bits hold the X part and the low 16 bits the Y part, each stored plus ONE_UNIT, so
	 * subtracting ONE_UNIT restores the signed value.
	 */
	private int[] collisionForces =
	{
		114558676, 104335188, 88278987, 67110912, 45877195, 29820756, 19597012, 122947128, 114558676, 97060755, 67110912, 37095315, 19597012, 11208248,
		130745667, 127075785, 114558676, 67110912, 19597012, 7079369, 3409219, 134218752, 134218752, 134218752, 0, 1024, 1024, 1024,
		130745020, 127074870, 114557227, 67108864, 19595563, 7078454, 3408572, 122945991, 114557227, 97058924, 67108864, 37093484, 19595563, 11207111,
		114557227, 104333483, 88277044, 67108864, 45875252, 29819051, 19595563
	};

	/** X position of ball */
	int ballX=0;
	/** Y position of ball */
	int ballY=0;
	/** X speed of ball */
	int velX=0;
	/** Y speed of ball */
	int velY=0;
	
	/** Flipper zone indices per side, left then right */	
	int[][] flipperZones = {{0,2},{1,3}};
	
	Image tableImage;
	Image[] padImages;

	/**
	 * True from startGame until loseBall; handleNudge does nothing while it is false.
	 */
	boolean isPlaying = false;
	/**
	 * Set by loseBall on the last life and cleared by reset.
	 */
	boolean isGameOver = true;
	/** Tilt plumb on/off */
	boolean tiltLocked = false;

	/** Set at launch until the ball first reaches a top rollover */
	boolean skillShotPending = false;

	/** Canvas enclosing the pinball machine */
	TaxiGameCanvas view;
	
	
	/** Flipper collision zones, raised and lowered */
	/* Rep: three triangle corners (X1,Y1),(X2,Y2),(X3,Y3),
		then (offX,offY) (width,height) of the bounding box */
	int[][][][] collisionZones =
	{
		{
			{{52*ONE_UNIT, 72*ONE_UNIT}, {70*ONE_UNIT, 65*ONE_UNIT}, {70*ONE_UNIT, 84*ONE_UNIT}, {52*ONE_UNIT, 65*ONE_UNIT}, {17*ONE_UNIT, 17*ONE_UNIT}},
			{{90*ONE_UNIT, 72*ONE_UNIT}, {72*ONE_UNIT, 84*ONE_UNIT}, {72*ONE_UNIT, 65*ONE_UNIT}, {73*ONE_UNIT, 65*ONE_UNIT}, {17*ONE_UNIT, 17*ONE_UNIT}},
			{{30*ONE_UNIT, 260*ONE_UNIT}, {48*ONE_UNIT, 253*ONE_UNIT}, {48*ONE_UNIT, 272*ONE_UNIT}, {30*ONE_UNIT, 253*ONE_UNIT}, {17*ONE_UNIT, 17*ONE_UNIT}},
			{{69*ONE_UNIT, 260*ONE_UNIT}, {51*ONE_UNIT, 272*ONE_UNIT}, {51*ONE_UNIT, 253*ONE_UNIT}, {52*ONE_UNIT, 253*ONE_UNIT}, {17*ONE_UNIT, 17*ONE_UNIT}}
		},
		{
			{{53*ONE_UNIT, 76*ONE_UNIT}, {67*ONE_UNIT, 70*ONE_UNIT}, {67*ONE_UNIT, 82*ONE_UNIT}, {53*ONE_UNIT, 70*ONE_UNIT}, {15*ONE_UNIT, 13*ONE_UNIT}},
			{{88*ONE_UNIT, 76*ONE_UNIT}, {74*ONE_UNIT, 82*ONE_UNIT}, {74*ONE_UNIT, 70*ONE_UNIT}, {74*ONE_UNIT, 70*ONE_UNIT}, {15*ONE_UNIT, 13*ONE_UNIT}},
			{{32*ONE_UNIT, 265*ONE_UNIT}, {46*ONE_UNIT, 257*ONE_UNIT}, {46*ONE_UNIT, 270*ONE_UNIT}, {32*ONE_UNIT, 257*ONE_UNIT}, {15*ONE_UNIT, 13*ONE_UNIT}},
			{{67*ONE_UNIT, 265*ONE_UNIT}, {53*ONE_UNIT, 270*ONE_UNIT}, {53*ONE_UNIT, 257*ONE_UNIT}, {53*ONE_UNIT, 257*ONE_UNIT}, {15*ONE_UNIT, 13*ONE_UNIT}}
		}
	};


	/** Countdown since the last nudge */	
	int tiltCooldown = -256;
	/** Detected subsequent tilts */
	int nudgeCount = 0;
	/** Frame count at launch */	
	int startTime = 0;


	/**
	 * Builds state in dependency order: tableBitmap must be unpacked before buildPadMasks and the
	 * lane gates read it, and lights and laneGates must exist before targets refer to them.
	 * showLoadProgress gets rising values as each step finishes.
	 */
	public Pinball(TaxiGameCanvas newView)
	{
		view = newView;

		// 7000 bytes at four cells per byte fill exactly the 28000 cells of the 100x280 grid.
		byte[] maskData = TaxiGameCanvas.loadResource("/mask.2bpp",0,7000);
		tableBitmap = new byte[100*280];
		view.showLoadProgress(14);
		// Unpack four 2-bit cells per byte
		for (int i = 0; i < maskData.length; i++)
		{
			for (int j = 0; j < 8; j+=2)
			{
				// Cell 4i+j/2 takes bits j and j+1 of byte i, low bits first, so byte 0xE4 unpacks
				// to cells holding 0, 1, 2 and 3.
				tableBitmap[(i << 2)+(j >> 1)]
					= (byte)((maskData[i] & (3 << j)) >>> j);
			}
		}
		view.showLoadProgress(16);
		tableImage = TaxiGameCanvas.loadImage("/table.png");
		view.showLoadProgress(20);
		padImages = TaxiGameCanvas.splitImages(
			TaxiGameCanvas.loadImage("/pads.png"),4,0,0,16+1,18+1);
		System.gc();
		// Must follow the unpack, because slot 0 copies cells out of tableBitmap.
		buildPadMasks();

		// The order matters, because checkRamps switches on the index.
		ramps = new HitZone[]
		{
			new HitZone(9-8,54-8,8,8, 6,48, 1174,-1678),
			new HitZone(90-8,108-8,8,8, 82-8,133-8, -1678,1174),
			new HitZone(80-8,129-8,8,8, 82-8,133-8, -1678,1174),
			new HitZone(9-8,202-8,9,6, 5,195, 0,-2048)
		};

		view.showLoadProgress(23);
		Image leds = TaxiGameCanvas.loadImage("/leds.png");
		Image[] lampsNormal = TaxiGameCanvas.splitImages(leds,5,0,0,6+1,6+1);
		Image[] lampsMini = TaxiGameCanvas.splitImages(leds,3,35,0,4+1,4+1);
		Image[] lampsRounded = TaxiGameCanvas.splitImages(leds,4,50,0,4+1,4+1);
		Image[] lampsUpper = TaxiGameCanvas.splitImages(leds,2,70,0,6+1,6+1);
		Image[] lampsBullseye = TaxiGameCanvas.splitImages(leds,3,84,0,6+1,6+1);
		Image[] lampsRound = TaxiGameCanvas.splitImages(leds,1,38,30,5+1,5+1);
		Image[] lampsGrind = TaxiGameCanvas.splitImages(leds,1,24,30,13+1,12+1);	
		Image[] lampsTreadmillLeft = TaxiGameCanvas.splitImages(leds,1,0,28,7+1,16+1);
		Image[] lampsTreadmillRight = TaxiGameCanvas.splitImages(leds,1,8,28,15+1,16+1);
		Image[] lampsColumn = TaxiGameCanvas.splitImages(leds,5,0,7,12+1,10+1);
		Image[] lampsCup = TaxiGameCanvas.splitImages(leds,3,0,18,11+1,9+1);
		Image[] lampsPanel = TaxiGameCanvas.splitImages(leds,5,36,18,11+1,11+1);	
		System.gc();
		// Group indices are fixed by their uses: 0 top rollovers, 1 get car, 2 night shift, 3 pick
		// up, 4 more gas, 5 mode lamps read by ramps and sequences, 6 new-car column, 7 long-ride
		// cup, 8 multiplier panel, 9 grid flashes.
		lights = new AnimatedEntity[][]
		{
			{
				new AnimatedEntity(lampsNormal[0],11,20,false),
				new AnimatedEntity(lampsNormal[1],20,20,false),
				new AnimatedEntity(lampsNormal[2],30,20,false),
				new AnimatedEntity(lampsNormal[3],38,20,false),
				new AnimatedEntity(lampsNormal[4],47,20,false)
			},
			{
				new AnimatedEntity(lampsMini[0],6,164,false),
				new AnimatedEntity(lampsMini[1],10,159,false),
				new AnimatedEntity(lampsMini[2],15,154,false)
			},
			{
				new AnimatedEntity(lampsRounded[0],16,186,false),
				new AnimatedEntity(lampsRounded[1],16,193,false),
				new AnimatedEntity(lampsRounded[2],16,200,false),
				new AnimatedEntity(lampsRounded[3],16,207,false)
			},
			{
				new AnimatedEntity(lampsUpper[0],57,28,false),
				new AnimatedEntity(lampsUpper[1],62,34,false)
			},
			{
				new AnimatedEntity(lampsBullseye[0],72,144,false),
				new AnimatedEntity(lampsBullseye[1],72,151,false),
				new AnimatedEntity(lampsBullseye[2],72,158,false)
			},
			{
				new AnimatedEntity(lampsTreadmillLeft[0],4,133,false),
				new AnimatedEntity(lampsTreadmillRight[0],62,19,false),
				new AnimatedEntity(lampsRound[0],1,35,false),
				new AnimatedEntity(lampsRound[0],64,117,false),
				new AnimatedEntity(lampsRound[0],2,202,false)
			},
			{
				new AnimatedEntity(lampsColumn[0],30,192,false),
				new AnimatedEntity(lampsColumn[1],27,184,false),
				new AnimatedEntity(lampsColumn[2],25,175,false),
				new AnimatedEntity(lampsColumn[3],22,166,false),
				new AnimatedEntity(lampsColumn[4],20,157,false)
			},
			{
				new AnimatedEntity(lampsCup[0],61,205,false),
				new AnimatedEntity(lampsCup[1],64,197,false),
				new AnimatedEntity(lampsCup[2],67,190,false)
			},
			{
				new AnimatedEntity(lampsPanel[0],23,121,false),
				new AnimatedEntity(lampsPanel[1],21,111,false),
				new AnimatedEntity(lampsPanel[2],19,101,false),
				new AnimatedEntity(lampsPanel[3],16,91,false),
				new AnimatedEntity(lampsPanel[4],13,81,false)
			},
			{
				new AnimatedEntity(lampsGrind[0],18,29,false),
				new AnimatedEntity(lampsGrind[0],38,36,false),
				new AnimatedEntity(lampsGrind[0],39,108,false),
				new AnimatedEntity(lampsGrind[0],48,145,false)
			}
		};
		view.showLoadProgress(30);
		// Both gates write into tableBitmap with a row width of 100.
		laneGates = new TileSheet[]
		{
			new TileSheet(91,255,8,6,TaxiGameCanvas.loadResource("/walls.2bpp",0,12),false,tableBitmap,100),
			new TileSheet(91,190,8,9,TaxiGameCanvas.loadResource("/walls.2bpp",12,18),false,tableBitmap,100)
		};
		view.showLoadProgress(36);
		// The order matters, because checkTargets switches on the array index. Targets 0 and 1
		// close the lane gates, and rollovers 2 to 6 use lights[0].
		targets = new TouchButton[]
		{
			new TouchButton(90,236,10,8,null,laneGates[0]),
			new TouchButton(92,170,8,8,null,laneGates[1]),
			// Five rollovers at the top
			new TouchButton(10+1,14+1,7,5,lights[0][0],null),
			new TouchButton(19+1,14+1,7,5,lights[0][1],null),
			new TouchButton(28+1,14+1,7,5,lights[0][2],null),
			new TouchButton(37+1,14+1,7,5,lights[0][3],null),
			new TouchButton(46+1,14+1,7,5,lights[0][4],null),
			// Long ride sequence
			new TouchButton(80,162,12,14,null,null),
			new TouchButton(92,80,8,11,null,null),
			new TouchButton(50+1,0+1,10,8,null,null),
			// New car sequence
			new TouchButton(4+1,95+1,11,10,null,null),
			new TouchButton(1+1,53+1,12,11,null,null),
			new TouchButton(55+1,87+1,9,9,null,null),
			// Pick up sequence
			new TouchButton(75+1,28+1,11,11,null,null),
			new TouchButton(72+1,11+1,12,12,null,null),
			new TouchButton(54+1,11+1,11,11,null,null),
			// Get car targets
			new TouchButton(0+1,159+1,8,7,lights[1][0],null),
			new TouchButton(4+1,154+1,9,7,lights[1][1],null),
			new TouchButton(9+1,147+1,8,9,lights[1][2],null),
			// Nightshift targets
			new TouchButton(11+1,180+1,7,11,lights[2][0],null),
			new TouchButton(11+1,191+1,7,7,lights[2][1],null),
			new TouchButton(11+1,198+1,7,7,lights[2][2],null),
			new TouchButton(11+1,205+1,7,10,lights[2][3],null),
			// Pick up targets
			new TouchButton(56+1,22+1,10,9,lights[3][0],null),
			new TouchButton(61+1,31+1,11,8,lights[3][1],null),
			// More gas targets
			new TouchButton(74+1,141+1,7,9,lights[4][0],null),
			new TouchButton(74+1,150+1,7,7,lights[4][1],null),
			new TouchButton(74+1,157+1,7,9,lights[4][2],null),
			// Blinking grid lights
			new TouchButton(15+1,26+1,18,18,lights[9][0],null),
			new TouchButton(35+1,33+1,18,17,lights[9][1],null),
			new TouchButton(36+1,105+1,18,17,lights[9][2],null),
			new TouchButton(45+1,142+1,18,17,lights[9][3],null)
		};
	}



	/** Reset pinball machine */
	public void reset()
	{
		score = 0;
		lives = 3;
	
		canLaunch = true;
		velX = 0;
		velY = 0;
		ballX = START_X;
		ballY = START_Y;
		nextExtraBall = Pinball.BONUS_THRESHOLD;

		nightShiftEnd = -1;
		// With isGameOver false and isPlaying false, a game is under way but no ball is in play
		// until startGame.
		isPlaying = false;
		isGameOver = false;
		tiltLocked = false;
		rampBonusCount = 0;
	}

	/** Drop ball into pit and handle the aftermath */
	public void loseBall()
	{
		isPlaying = false;
		tiltLocked = false;
		lives--;
		// Reaching 0 or fewer lives ends the game; otherwise the ball goes back to the launch
		// position for the next one.
		if (lives <= 0)
		{
			isGameOver = true;
			view.queueMessage("Game over",256);
			view.queueMessage(""+score,256);
			view.playMusic(13);
		}
		else
		{
			view.showMessage("Crash");
			view.playMusic(0);	
		}
		velX = 0;
		velY = 0;
		ballX = START_X;
		ballY = START_Y;
		multiplier = 1;
		// Puts the nudge timer back at its threshold, so the next nudge after this counts as a
		// fresh one and resets nudgeCount.
		tiltCooldown = -256;
	}


	/**
	 * For each of the four flipper areas, slot 0 holds the 16x18 table cells as loaded and slot 1
	 * holds the pad mask from pad_masks.2bpp. Both are indexed through padMaskPositions.
	 */
	public void buildPadMasks()
	{
		padMasks = new byte[4][2][];
		for (int i = 0; i < 4; i++)
		{
			padMasks[i][0] = new byte[16*18];
			for (int y = 0; y < 18; y++)
			{
				for (int x = 0; x < 16; x++)
				{
					// Copies the 16x18 block at padMaskPositions; for pad 2 that is columns 33 to
					// 48 of rows 255 to 272.
					padMasks[i][0][y*16+x] 
						= tableBitmap[(y+padMaskPositions[i][1])*100
							+ padMaskPositions[i][0] + x];
				}
			}
		}
		
		// 288 bytes: 4 pads of 72 bytes each, at 4 bytes (16 cells) per row over 18 rows.
		byte[] padMaskData = TaxiGameCanvas.loadResource("/pad_masks.2bpp",0,16*18);
		for (int i = 0; i < 4; i++)
		{
			padMasks[i][1] = new byte[16*18];
			for (int y = 0; y < 18; y++)
			{
				for (int x = 0; x < 16/4; x++)
				{
					for (int j = 0; j < 8; j+=2)
					{
						// Byte i*72 + 4y + x unpacks to row y, cells 4x to 4x+3, in the same
						// low-bits-first order as the table mask.
						padMasks[i][1][(y <<4)+(x<<2)+(j >> 1)]
							= (byte)((padMaskData[i*16/4*18+(y<<2)+x] & (3 << j)) >>> j);
					}
				}
			}
		}
	}

	/** Copy one of the stored images of a flipper area
	* back into the table bitmap */
	public void restoreTile(int pad, int slot)
	{
		// Start offset in the 100-wide bitmap: pad 0 at (53,68) begins at 6853. Each of the 18
		// rows then advances 100 in the table and 16 in the mask.
		int j = padMaskPositions[pad][0]
			+ padMaskPositions[pad][1]*100;
		int k = 0;
		for (int y = 0; y < 18; y++)
		{
			System.arraycopy(padMasks[pad][slot],k,tableBitmap,j,16);
			j += 100;
			k += 16;
		}
	}

	/**
	 * Tests whether the point lies in a flipper triangle laid out as in collisionZones. Entries 3
	 * and 4 form a bounding box that is checked first. The point must then be on the non-negative
	 * side of all three edges, taken in corner order 0-1, 1-2, 2-0, and points on an edge count as
	 * inside.
	 */
	boolean hitsSlope(int[][] slopes, int testX, int testY)
	{
		if ((testY < (slopes[3][1])) || (testX < slopes[3][0])
			|| (testX >= (slopes[3][0] + slopes[4][0]))
			|| (testY >= (slopes[3][1] + slopes[4][1])))
		{
			return false;
		}
		if ((sideOf(slopes[0][0],slopes[0][1],slopes[1][0],slopes[1][1],testX,testY))
			&& (sideOf(slopes[1][0],slopes[1][1],slopes[2][0],slopes[2][1],testX,testY))
			&& (sideOf(slopes[2][0],slopes[2][1],slopes[0][0],slopes[0][1],testX,testY)))
		{
			return true;
		} 
		return false;
	}

	// Rotates the states of a light group:
	public void rotateLights(int group, int direction)
	{
		// During the skill shot the blinking rollover stays where it is.
		if (skillShotPending) { return; }

		if (lights[group].length > 1)
		{
			// Direction 0 shifts states toward index 0 and wraps the first to the end, so [A,B,C]
			// becomes [B,C,A]. Direction 1 does the reverse, giving [C,A,B]. Any other value
			// changes nothing.
			if (direction == 0)
			{
				int j = lights[group][0].getState();
				for (int i = 0; i < lights[group].length-1; i++)
				{
					lights[group][i].setState(
						lights[group][i+1].getState());
				}
				lights[group][lights[group].length-1].setState(j);
			}
			else if (direction == 1)
			{
				int j = lights[group][lights[group].length-1].getState();
				for (int i = lights[group].length-1; i > 0; i--)
				{
					lights[group][i].setState(
						lights[group][i-1].getState());
				}
				lights[group][0].setState(j);
			}
		}
	}

	/**
	 * Returns the points actually added so callers can display them. Under tilt it adds 0;
	 * otherwise amount times multiplier, doubled while frameCount is before nightShiftEnd. With
	 * multiplier 3 during a night shift, 100 adds 600.
	 */
	public int addScore(int amount)
	{
		if (tiltLocked) { return 0; }
		if (nightShiftEnd > TaxiGameCanvas.frameCount)
		{
			score += 2*amount*multiplier;
			return 2*amount*multiplier;
		}
		score += amount*multiplier;
		return amount*multiplier;
	}

	public void checkExtraBall()
	{
		// Awards at most one life per call and doubles the threshold each time: 100000, then
		// 200000, then 400000. A score that passed several thresholds at once earns the rest on
		// later calls, one per call.
		if (score >= nextExtraBall)
		{
			nextExtraBall *= 2;
			view.showMessage("Extra ball!");
			view.showMessage("NEXT ONE AT");
			view.showMessage(""+nextExtraBall);
			view.playMusic(1);
			lives++;
		}
	}

	public boolean sideOf(int x1,int y1,int x2, int y2,int px,int py)
	{
		// Sign of the 2D cross product of (P-A) and (P-B). It is true when P is on the line AB or
		// on the side that hitsSlope treats as inside.
		return ((px-x1)*(py-y2)-(px-x2)*(py-y1)) >= 0;
	}

	public boolean checkRamps()
	{
		// Handles only the first ramp that contains the ball. It moves the ball to the ramp exit,
		// gives it the exit velocity plus random jitter, and sets activeRamp so updateRampExit
		// holds the ball still. Returns true when a ramp was taken.
		for (int i = 0; i < ramps.length; i++)
		{
			if (ramps[i].contains(ballX,ballY))
			{
				activeRamp = ramps[i];
				ballX = activeRamp.exitX;
				ballY = activeRamp.exitY;
				velX = activeRamp.exitVelX+TaxiGameCanvas.randomRange(-256,257);
				velY = activeRamp.exitVelY+TaxiGameCanvas.randomRange(-256,257);
				addScore(200);
				switch (i)
				{
				case 0:
				case 2:
				case 3:
					{
						// Ramps 0, 2 and 3 check lamps 2, 3 and 4 of group 5, the lamps that a
						// completed pick-up sequence sets blinking.
						AnimatedEntity lamp = lights[5][(i == 0 ? 2 : i+1)];
						if (lamp.getState() != AnimatedEntity.STATE_OFF)
						{
							view.playMusic(17);
							lamp.setState(AnimatedEntity.STATE_OFF);
							view.showMessage("Thanks!");
							// rampBonusCount is read before it is incremented, so the first bonus
							// is 5000 and the next 6000, each then scaled by addScore. startGame
							// resets the count.
							view.showMessage(
								"+"+addScore(5000+1000*(rampBonusCount++))
							);
						}
						break;
					}
				default:
					break;
				}
				view.playMusic(2);
				return true;
			}
		}
		return false;
	}

	public boolean checkTargets()
	{
		TileSheet sheet;
		AnimatedEntity led;
		// Finds the first target whose tryPress accepts the ball and applies its rule by index. A
		// hit handled through break clears pressed on every later target; the early returns leave
		// those flags unchanged. Returns false only when no target was pressed.
		for (int i = 0; i < targets.length; i++)
		{
			if (targets[i].tryPress(ballX,ballY,velX,velY))
			{
				led = targets[i].sprite;
				sheet = targets[i].tiles;
				switch(i)
				{
				case 0:
				case 1:
					sheet.blitFrame(true);
					break;
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
					// Already lit, so nothing more is scored.
					if (led.getState() == AnimatedEntity.STATE_ON)
					{
						return true;
					}
					if (led.getState() == AnimatedEntity.STATE_BLINK)
					{
						view.showMessage("SKILL SHOT");
						view.showMessage("+"+addScore(2000));
						view.playMusic(23);
					}
					// The first rollover reached ends the skill shot: the blinking lamp goes dark
					// and rotateLights works again.
					if (skillShotPending)
					{
						for (int j = 0; j < lights[0].length; j++)
						{
							if (lights[0][j].getState() == AnimatedEntity.STATE_BLINK)
							{
								lights[0][j].setState(AnimatedEntity.STATE_OFF);
							}
							skillShotPending = false;
						}
					}
					led.setActive(true);
					addScore(SCORE_STEP);
					// Any unlit rollover means the set is not yet complete.
					for (int j = 0; j < lights[0].length; j++)
					{
						if (!lights[0][j].isActive())
						{
							view.playMusic(9);
							return true;
						}
					}

					view.playMusic(10);
					for (int j = 0; j < lights[0].length; j++)
					{
						lights[0][j].setActive(false);
					}
					int mPlier;
					// Lights the first unlit panel lamp; lamp m gives multiplier m+2, so 2 to 6.
					// With all five lit, the loop ends without change and the multiplier stays as
					// it is.
					for (mPlier = 0; mPlier < lights[8].length; mPlier++)
					{
						if (!lights[8][mPlier].isActive())
						{
							lights[8][mPlier].setActive(true);
							multiplier = mPlier+2;
							break;
						}
					}
					view.showMessage("Multiplier "+multiplier+"X");
					// Scored after the multiplier rises, so moving to 3 pays 15000, doubled during
					// a night shift.
					view.showMessage("+"+addScore(5000));
					view.playMusic(14);
					break;
				case 9:
					// Targets 7, 8 and 9 passed in order
					if (targets[7].pressTime < targets[8].pressTime
						&& (targets[9].pressTime-targets[7].pressTime) < 512)
					{
						targets[9].pressTime = -1;
						targets[8].pressTime = -1;
						targets[7].pressTime = -1;
						int stage;
						// If all three cup lamps are already lit, stage ends at 3 and the award is
						// 4000.
						for (stage = 0; stage < lights[7].length; stage++)
						{
							if (!lights[7][stage].isActive())
							{
								lights[7][stage].setActive(true);
								break;
							}
						}
						view.playMusic(18);
						view.showMessage("Long ride!");
						view.showMessage("+"+addScore((stage+1)*1000));
						break;
					}
					return true;
				case 12:
					// Targets 10, 11 and 12 passed in order
					if (targets[10].pressTime < targets[11].pressTime
						&& (targets[12].pressTime-targets[10].pressTime) < 512)
					{
						// Lamp 0 of group 5 blinks after the get-car set is completed. While it is
						// lit, the new car pays (car+1)*1000 and the lamp is scheduled to reset;
						// without it, the sequence pays only 500.
						if (lights[5][0].getState() != AnimatedEntity.STATE_OFF)
						{
							targets[12].pressTime = -1;
							targets[11].pressTime = -1;
							targets[10].pressTime = -1;
							lights[5][0].scheduleReset(1500);
							int car;
							for (car = 0; car < lights[6].length; car++)
							{
								if (!lights[6][car].isActive())
								{
									lights[6][car].setActive(true);
									break;
								}
							}
							view.showMessage("New car");
							view.showMessage("+"+addScore((car+1)*1000));
						}
						else
						{
							addScore(500);
						}
						view.playMusic(18);
						break;
					}
					return true;
				case 13:
				case 15:
					// Rewards for rolling through 13, 14 and 15 in either direction
					if (lights[5][1].getState() != AnimatedEntity.STATE_OFF)
					{
						if ((targets[13].pressTime < targets[14].pressTime
							&& (targets[15].pressTime-targets[13].pressTime) < 256)
							|| (targets[15].pressTime < targets[14].pressTime
							&& (targets[13].pressTime-targets[15].pressTime) < 256))
						{
							targets[15].pressTime = -1;
							targets[14].pressTime = -1;
							targets[13].pressTime = -1;
							lights[5][1].setActive(false);
							lights[5][TaxiGameCanvas.randomRange(2,5)]
								.setState(AnimatedEntity.STATE_BLINK);
							view.playMusic(18);
							view.showMessage("+"+addScore(4000));
						}
						else
						{
							return true;
						}
					}
					break;
				case 16:
				case 17:
				case 18:
					// A completed set clears the three lamps and blinks lamp 0 of group 5, which
					// arms the new-car sequence at target 12.
					if (led.getState() == AnimatedEntity.STATE_ON)
					{
						return true;
					}
					led.setActive(true);
					addScore(SCORE_STEP);
					for (int j = 0; j < lights[1].length; j++)
					{
						if (!lights[1][j].isActive())
						{
							return true;
						}
					}
					for (int j = 0; j < lights[1].length; j++)
					{
						lights[1][j].setActive(false);
					}
					lights[5][0].setState(AnimatedEntity.STATE_BLINK);
					view.playMusic(11);
					view.showMessage("Get car");
					view.showMessage("+"+addScore(1000));
					break;
					
				case 19:
				case 20:
				case 21:
				case 22:
					if (led.getState() == AnimatedEntity.STATE_ON)
					{
						return true;
					}
					// Lamps cannot be lit while a night shift runs; tick sets nightShiftEnd back
					// to -1 when the shift ends.
					if (nightShiftEnd > -1) { return true; }
					led.setActive(true);
					addScore(SCORE_STEP);
					for (int j = 0; j < lights[2].length; j++)
					{
						if (!lights[2][j].isActive())
						{
							return true;
						}
					}
					view.playMusic(15);
					view.showMessage("Nightshift");
					view.showMessage("2 x scores");
					// Gives 2000 frames of doubled scoring in addScore; tick ends the shift once
					// frameCount passes this value.
					nightShiftEnd = TaxiGameCanvas.frameCount+2000;
					for (int j = 0; j < lights[2].length; j++)
					{
						lights[2][j].setState(AnimatedEntity.STATE_BLINK);			
					}
					break;
				case 23:
				case 24:
					if (led.getState() == AnimatedEntity.STATE_ON)
					{
						return true;
					}
					led.setActive(true);
					addScore(SCORE_STEP);
					for (int j = 0; j < lights[3].length; j++)
					{
						if (!lights[3][j].isActive())
						{
							return true;
						}
					}

					for (int j = 0; j < lights[3].length; j++)
					{
						lights[3][j].setActive(false);
					}
					view.playMusic(16);
					view.showMessage("Pick up");
					view.showMessage("+"+addScore(2000));
					// Arms the pick-up sequence handled in case 13/15.
					lights[5][1].setState(AnimatedEntity.STATE_BLINK);
					break;
				case 25:
				case 26:
				case 27:
					if (led.getState() == AnimatedEntity.STATE_ON)
					{
						return true;
					}
					led.setActive(true);
					addScore(SCORE_STEP);
					for (int j = 0; j < lights[4].length; j++)
					{
						if (!lights[4][j].isActive())
						{
							return true;
						}
					}
					for (int j = 0; j < lights[4].length; j++)
					{
						lights[4][j].setActive(false);
					}
					view.playMusic(11);
					view.showMessage("More gas");
					view.showMessage("+"+addScore(3000));
					break;

				case 28:
				case 29:
				case 30:
				case 31:
					led.setActive(true);
					// Grid lamps flash briefly and turn themselves off through scheduleReset.
					led.scheduleReset(3);
					break;
				default:
					break;
				}
				// Lets targets after this one register again on their next contact.
				for (int j = i+1; j < targets.length; j++)
				{
					targets[j].pressed = false;
				}
				return true;
			}
		}
		return false;
	}

	public boolean updateRampExit()
	{
		// Returns true while the ball sits in a ramp, which makes tick skip all physics. Once 1000
		// ms have passed since the ramp's lastHitTime, it releases the ball with one full velocity
		// step (tick uses half steps) and returns false, so the same tick carries on.
		if (activeRamp != null)
		{
			if (activeRamp.lastHitTime+1000L < System.currentTimeMillis())
			{
				activeRamp = null;
				ballX += velX;
				ballY += velY;
				view.playMusic(3);
				view.handleExtraAction(10);
				return false;
			}
			else
			{
				return true;
			}
		}
		return false;
	}
	
	public void raiseFlippers(int side)
	{
		// Side 0 is the left side with zones 0 and 2, and side 1 the right with zones 1 and 3; the
		// rollover lamps rotate toward the pressed side. Each zone's raised cells go into
		// tableBitmap, and a ball inside a raised triangle is kicked; break stops after the first
		// kick.
		rotateLights(0,side);
		for (int i = 0; i < flipperZones[side].length; i++)
		{
			int j = flipperZones[side][i];


			restoreTile(j,1);
			if (hitsSlope(collisionZones[0][j],ballX,ballY))
			{
				int[][] rotZone = collisionZones[0][j];
				int tempX,tempY;
				// Kick the ball off perpendicular to the flipper, harder farther out
				if (side == 0)
				{
					// The ball's offset from corner 0, doubled, with half a cell added to Y. The
					// push turns this offset a quarter turn and scales it to targetSpeed, which
					// grows from 512 by up to 1536 as norm nears 16384, so hits farther along the
					// flipper fly faster.
					tempX = ((ballX-rotZone[0][0])) << 1;
					tempY = (((ballY-rotZone[0][1])) + (ONE_UNIT >> 1)) << 1;
					int norm = TaxiGameCanvas.fixedSqrt(
						(tempX*tempX+tempY*tempY) >> 12) << 2;
					int targetSpeed = 512+1536*norm/16384;
					int pushX = tempY*targetSpeed/norm;
					int pushY = -tempX*targetSpeed/norm;
					// Parsed as ((pushX<<2)+pushX)>>2, which is 1.25 times pushX: a pushX of 800
					// gives 1000.
					velX = (pushX <<2) + pushX >> 2;
					velY = pushY;
					// Puts the ball one cell above the zone's box, so the next tick does not find
					// it inside the flipper cells.
					ballY = rotZone[3][1]-ONE_UNIT;
				}
				else
				{
					// Mirror of the left case: the X offset and pushX are negated.
					tempX = ((-(ballX-rotZone[0][0]))) << 1;
					tempY = (((ballY-rotZone[0][1])) + (ONE_UNIT >> 1)) << 1;
					int norm = TaxiGameCanvas.fixedSqrt(
						(tempX*tempX+tempY*tempY) >> 12) << 2;
					int targetSpeed = 512+1536*norm/16384;
					int pushX = -tempY*targetSpeed/norm;
					int pushY = -tempX*targetSpeed/norm;
					velX = (pushX <<2) + pushX >> 2;
					velY = pushY;
					ballY = rotZone[3][1]-ONE_UNIT;
				}
				
				view.playMusic(6);
				view.handleExtraAction(10);
				break;
			}
		}
	}

	public void lowerFlippers(int side)
	{
		// Writes the original table cells back. A ball caught inside the lowered triangle moves to
		// the bottom edge of the zone's box and is sent upward at half its vertical speed plus
		// 2048, so velY 1000 becomes -2548.
		for (int i = 0; i < flipperZones[side].length; i++)
		{
			int j = flipperZones[side][i];
			restoreTile(j,0);
			if (hitsSlope(collisionZones[1][j],ballX,ballY))
			{
				int[][] rotZone = collisionZones[1][j];
				// Push the ball back up out of the lowered flipper
				if (side == 0)
				{
					velY = -Math.abs(velY >> 1)-2048;
					ballY = rotZone[3][1]+rotZone[4][1];
				}
				else
				{
					velY = -Math.abs(velY >> 1)-2048;
					ballY = rotZone[3][1]+rotZone[4][1];
				}
			}
		}
	}

	public void handleNudge(int direction)
	{
		// tiltCooldown is set to 12 after each nudge and falls by one per tick, so a nudge within
		// 268 ticks of the last one counts as a repeat. The first repeat shows a warning and still
		// pushes. The second tilts: it releases both flippers, sets tiltLocked and turns every
		// lamp off, with no push.
		if (!isPlaying) { return; }

		if (tiltCooldown > -256)
		{
			nudgeCount += 1;
		}
		else
		{
			nudgeCount = 0;
		}
		if (nudgeCount == 1)
		{
			view.showMessage("WARNING!");
		}
		else
		if (nudgeCount == 2)
		{
			view.playMusic(12);
			view.showMessage("TILT!");
			view.queueAction(TaxiGameCanvas.ACTION_RELEASE | TaxiGameCanvas.ACTION_LEFT);
			view.queueAction(TaxiGameCanvas.ACTION_RELEASE | TaxiGameCanvas.ACTION_RIGHT);
			tiltLocked = true;
			for (int i = 0; i < lights.length; i++)
			{
				for (int j = 0; j < lights[i].length; j++)
				{
					lights[i][j].setActive(false);
				}
			}
			return;
		}

		if (!isPlaying) { return; }
		int dx,dy;
		view.playMusic(8);
		// Bit 4 pushes left, bit 8 right and bit 1 up, tested in that order; any other value gives
		// a small random shove. Only half of dx and dy reaches the velocity, so a left nudge
		// lowers velX by roughly 192 to 256.
		if ((direction & 4) != 0)
		{
			dx = -384+TaxiGameCanvas.randomRange(-128,0);
			dy = TaxiGameCanvas.randomRange(-256,257);
		}
		else
		{
			if ((direction & 8) != 0)
			{
				dx = 384+TaxiGameCanvas.randomRange(1,129);
				dy = TaxiGameCanvas.randomRange(-256,257);
			}
			else
			{
				if ((direction & 1) != 0)
				{
					dx = TaxiGameCanvas.randomRange(-256,256);
					dy = -256+(-384+TaxiGameCanvas.randomRange(-128,0));
				}
				else
				{
					dx = TaxiGameCanvas.randomRange(-256,257);
					dy = TaxiGameCanvas.randomRange(-256,257);
				}
			}
		}
		velX += dx >> 1;
		velY += dy >> 1;
		tiltCooldown = 12;
	}

	/**
	 * A value above -256 means a nudge made now counts as a repeat.
	 */
	public int getTiltTimer() { return tiltCooldown; }

	public void startGame(int frameDelta)
	{
		view.playMusic(4);
		// frameDelta scales the launch: 100 gives velY -3072 and 50 gives -1536, while velX stays
		// 0 because START_ANGLE is 0.
		velX = frameDelta*START_ANGLE/100;
		velY = frameDelta*LAUNCH_SPEED/100;
		ballX = START_X;
		ballY = START_Y;
		isPlaying = true;
		for (int i = 0; i < lights.length; i++)
		{
			for (int j = 0; j < lights[i].length; j++)
			{
				// Calls setActive with each lamp's own current active field.
				lights[i][j].setActive(lights[i][j].active);
			}
		}
		// One random top rollover blinks; reaching it pays the skill shot in checkTargets.
		lights[0][TaxiGameCanvas.randomRange(0,lights[0].length)]
			.setState(AnimatedEntity.STATE_BLINK);
		for (int i = 0; i < laneGates.length; i++)
		{
			laneGates[i].blitFrame(laneGates[i].flipped);
		}
		view.handleExtraAction(10);
		startTime = TaxiGameCanvas.frameCount;
		// Until the ball reaches a top rollover, rotateLights ignores lane rotation.
		skillShotPending = true;
		rampBonusCount = 0;
	}



	public void tick()
	{
		// The order of steps matters: timers first, then the ramp hold, then movement, cell
		// sampling, target and ramp checks, and finally the bounce. Velocity is applied at half
		// rate, so velocity units are 1/2048 cell per tick, and gravity adds 7 each tick.
		tiltCooldown--;
		// Ends the night shift after its deadline and darkens its lamps, so the night-shift
		// targets can be lit again.
		if (nightShiftEnd > -1 && TaxiGameCanvas.frameCount > nightShiftEnd)
		{
			view.showMessage("SHIFT ENDS");
			for (int j = 0; j < lights[2].length; j++)
			{
				lights[2][j].setState(AnimatedEntity.STATE_OFF);
			}
			nightShiftEnd = -1;
		}

		if (updateRampExit())
		{
			checkExtraBall();
			return;
		}
		ballX += velX >> 1;
		ballY += velY >> 1;
		// Gravity
		velY += 7;

		int sumX,sumY,normX,normY,norm;
		int solidCells = 0;
		int coreCells = 0;

		boolean bumped = false;
		sumX = 0;
		sumY = 0;
		boolean touches = false;
		
		// Corner of a 7x7 cell window with the ball's cell at offset 3: a ball in cell (50,100)
		// samples columns 47 to 53 and rows 97 to 103.
		int baseX = (ballX >> (GRID_SHIFT+6))-3;
		int baseY = ((ballY >> (GRID_SHIFT+6))-3);
		// The ball is lost once its window starts at row 280 or more, which means ball row 283 and
		// beyond.
		if (baseY >= TABLE_HEIGHT)
		{	
			loseBall();
			return;	
		}
		
		// Probe the inner block first:
		for (int y = 1, ty = baseY+y-1, ofs = 100*ty; y < 6; y++)
		{
			ty++;
			ofs += 100;
			int tx = baseX;
			for (int x = 1; x < 6; x++)
			{
				tx++;
				// Rows above the table count as wall (1) and rows below it as open (0).
				byte part = (ty < 0 ? 1 : (ty >= TABLE_HEIGHT ? 0 : tableBitmap[ofs+tx]));
				if (part == 3)
				{
					touches = true;
				}
				else if (part > 0)
				{
					// 7*y+x into collisionForces: y 2 and x 3 give index 17.
					int index = ((y << 3)-y+x);
					int rawForce = collisionForces[index];
					if (part == 2)
					{
						bumped = true;
					}
	
					sumX += (rawForce>>16)-ONE_UNIT;
					sumY += (rawForce&0xFFFF)-ONE_UNIT;
					solidCells++;

					// Only the 3x3 centre counts as core contact.
					if (x > 1 && x < 5 && y > 1 && y < 5)
					{
						coreCells++;
					}
				}
			}
		}

		// Clear lights if tilt locked:
		if (tiltLocked)
		{
			for (int i = 0; i < lights.length; i++)
			{
				for (int j = 0; j < lights[i].length; j++)
				{
					lights[i][j].setActive(false);
				}
			}
		}
		// Look for targets and ramps only when touching one
		if (touches || bumped)
		{
			// Targets take precedence over ramps in the same tick.
			if (!checkTargets())
			{
				checkRamps();
			}
		}
		else
		{
			// Without contact, every target can fire again.
			for (int i = 0; i < targets.length; i++)
			{
				targets[i].pressed = false;
			}
		}
		// Too little contact to bounce
		if (coreCells <= 1)
		{
			// With at most one core cell there is no bounce; this also keeps solidCells at two or
			// more for the division below.
			checkExtraBall();
			return;
		}
		// Probe the left and right edge columns:
		for (int y = 0, ty = baseY+y-1, ofs = ty*100; y < 7; y++)
		{
			ty++;
			ofs += 100;
			int tx;
			// Columns 0 and 6 across all seven rows, so the corners are read here and not in the
			// next loop.
			for (int x = 0; x < 7; x+=6)
			{
				tx = baseX+x;
				byte part = (ty < 0 ? 1 : (ty >= TABLE_HEIGHT ? 0 : tableBitmap[ofs+tx]));

				if (part != 3 && part > 0)
				{
					int index = ((y << 3)-y+x);
					int rawForce = collisionForces[index];
					if (part == 2)
					{
						bumped = true;
					}
	
					sumX += (rawForce>>16)-ONE_UNIT;
					sumY += (rawForce&0xFFFF)-ONE_UNIT;
					solidCells++;
				}
			}
		}
		// Probe the top and bottom edge rows:
		for (int x = 0; x < 7; x+=6)
		{
			// Here x picks row 0 or 6 and y picks column 1 to 5, so the index is 7*row+column.
			int ty = baseY+x;
			int ofs = ty*100;
			for (int y = 1; y < 6; y++)
			{
				int tx = baseX + y;
				byte part = (ty < 0 ? 1 : (ty >= TABLE_HEIGHT ? 0 : tableBitmap[ofs+tx]));
				if (part != 3 && part > 0)
				{
					int index = ((x << 3)-x+y);
					int rawForce = collisionForces[index];
					if (part == 2)
					{
						bumped = true;
					}
	
					sumX += (rawForce>>16)-ONE_UNIT;
					sumY += (rawForce&0xFFFF)-ONE_UNIT;
					solidCells++;
				}
			}
		}

		// Averages the per-cell pushes into a wall normal; solidCells is at least 2 at this point.
		normX = sumX/solidCells;
		normY = sumY/solidCells;
		// Project the velocity onto the wall normal
		long u = -((long)normX*velX+(long)normY*velY << 20);
		long k = ((long)normX*normX+(long)normY*normY);
		// u is -(n·v)/(n·n) scaled by 2^20. A negative u means the ball already moves away from
		// the wall, so it is left alone, and checkExtraBall is skipped for this tick.
		u = u/k;

		if (u < 0)
		{
			return;
		}
		// (u1,u2) is the velocity component going into the wall, reversed.
		int u1 = (int)((u*normX) >> 20);
		int u2 = (int)((u*normY) >> 20);

		if (bumped && !tiltLocked)
		{
			
			if ((ballY >> (GRID_SHIFT+6)) < 217)
			{
				// Bumpers add 2.5 times that component, so the ball leaves faster than it came in;
				// from row 217 down, only the sound differs.
				velX += (u1+u1+(u1 >> 1)) + TaxiGameCanvas.randomRange(-64,65);
				velY += u2+u2+(u2 >> 1) + TaxiGameCanvas.randomRange(-64,65);
				view.playMusic(5);
			}
			else
			{
				velX += u1+u1+(u1 >> 1) + TaxiGameCanvas.randomRange(-64,65);
				velY += u2+u2+(u2 >> 1) + TaxiGameCanvas.randomRange(-64,65);
				view.playMusic(22);
			}

			// Limit the speed after a bumper hit
			if (velX < -2170 || velX > 2170
				|| velY < -2170 || velY > 2170)
			{
				// When any component passes 2170, the vector is scaled down to a norm of
				// 3*ONE_UNIT = 3072 if the fixedSqrt result exceeds that.
				norm = TaxiGameCanvas.fixedSqrt((velX*velX+velY*velY) >> 12) << 2;
				if (norm > ONE_UNIT*3)
				{
					velX = velX*(ONE_UNIT*3)/norm;
					velY = velY*(ONE_UNIT*3)/norm;
				}
			}

			addScore(10);
			view.handleExtraAction(100);
		}
		else
		{
			// Parsed as (3*u1)>>1: this removes the inward part and returns half of it, so walls
			// bounce at half speed. A ball falling at velY 1000 onto a floor gets u2 -1000 and
			// leaves at velY -500.
			velX += u1+u1+u1 >> 1;
			velY += u2+u2+u2 >> 1;
		}
		checkExtraBall();
	}
}
