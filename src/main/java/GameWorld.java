/*
 * Runs the simulation of a 64x64 tile world in which buildings (rows of units) are placed, finish,
 * consume inputs and make products, while worker and porter sprites (rows of projectiles) walk
 * between the base, their building and nearby tiles. placeBuilding and removeUnitAt change the
 * unit list. updateWorld advances production, tutorial stages, idle porters, working workers and
 * random map events. updateProjectiles steps each sprite's state machine through advanceProjectile
 * and chooseDirection. Units, projectiles, the counters[] base stock and the map arrays of
 * game.mapGen are shared by these methods, and saveGame and loadGame move all of it through one
 * RecordStore record in a fixed field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GameWorld
{
	// Unit (building) types
	public static final int
		UNIT_TYPE_0=0, UNIT_TYPE_1=1, UNIT_TYPE_2=2, UNIT_TYPE_3=3, UNIT_TYPE_4=4,
		UNIT_TYPE_5=5, UNIT_TYPE_6=6, UNIT_TYPE_7=7, UNIT_TYPE_8=8, UNIT_TYPE_9=9,
		UNIT_TYPE_10=10, UNIT_TYPE_11=11, UNIT_TYPE_12=12, UNIT_TYPE_13=13,
		UNIT_TYPE_14=14, UNIT_TYPE_15=15, UNIT_TYPE_16=16;
	/**
	 * MAX_PROJECTILES is twice MAX_UNITS, matching one worker and one porter per unit. PORTER_TYPE
	 * is stored in a projectile's type field and lies outside the building types 0 to 16, so it
	 * cannot be mistaken for a worker.
	 */
	public static final int
		MAX_UNITS=120, VICTORY_UNITS=100, MAX_PROJECTILES=240, PORTER_TYPE=80;
	// Fields of a units[] record
	public static final int
		UNIT_X=0, UNIT_Y=1, UNIT_TYPE=2, UNIT_PROGRESS=3, UNIT_RESERVED=4,
		UNIT_STOCK=5, UNIT_INPUT_FIRST=6, UNIT_INPUT_SECOND=7;
	// Fields of a projectiles[] record
	public static final int
		PR_X=0, PR_Y=1, PR_LOAD=2, PR_UNIT=3, PR_TIMER=4, PR_TARGET_X=5,
		PR_TARGET_Y=6, PR_DIRECTION=7, PR_TYPE=8, PR_STATE=9, PR_CELL_X=10, PR_CELL_Y=11;
	// Projectile states
	public static final int
		STATE_IDLE=0, STATE_WAITING=1, STATE_TO_UNIT=2, STATE_SEARCHING=3,
		STATE_TO_TILE=4, STATE_WORKING=5, STATE_RETURNING=6, STATE_TO_BASE=7;
	public static final int
		SCENARIO_FIRST=0, SCENARIO_SECOND=1, SCENARIO_THIRD=2;
	// Indices into counters[]
	public static final int
		RESOURCE_1=1, RESOURCE_3=3, RESOURCE_3_ALT=3, RESOURCE_4=4, RESOURCE_5=5,
		RESOURCE_6=6, RESOURCE_7=7, RESOURCE_8=8, RESOURCE_9=9, RESOURCE_10=10,
		RESOURCE_11=11, RESOURCE_12=12, RESOURCE_13=13, RESOURCE_14=14,
		RESOURCE_CARRIERS=15, RESOURCE_TOTAL=16;

	/**
	 * Each chance is compared in updateWorld with the low 8 bits of a random int (0 to 255), so a
	 * value c fires with probability c/256 per tick; for example 32 gives 1/8.
	 */
	public int seaChance;
	public int glacierChance;
	public int spawnChance;
	public int desertChance;
	/**
	 * Rows 0 to unitCount-1 of units are live. Rows above are left as stale data and are
	 * overwritten by addUnit.
	 */
	public int unitCount;
	/**
	 * Histogram of live units by type, rebuilt from scratch by countUnitTypes. It is only current
	 * right after that call.
	 */
	public int[] unitTypeCounts;
	/**
	 * Selects the hurricane text rather than the region disaster text in gameOver.
	 */
	public boolean hurricaneHit;
	/**
	 * Set to 1 on a new game and raised to 2, 3 and 4 when the stage checks in updateWorld pass
	 * stages 3, 6 and 10.
	 */
	public int level;
	// Per building type: up to three {resource, amount} costs
	public static final byte[][][] buildingCosts = {{{2, 1}, {0, 0}, {0, 0}}, {{2, 1}, {0, 0}, {0, 0}}, {{2, 1}, {0, 0}, {0, 0}},
			{{2, 1}, {0, 0}, {0, 0}}, {{2, 1}, {5, 1}, {0, 0}}, {{2, 1}, {5, 1}, {0, 0}}, {{2, 1}, {3, 1}, {0, 0}},
			{{2, 1}, {3, 1}, {0, 0}}, {{2, 1}, {3, 1}, {0, 0}}, {{2, 1}, {3, 1}, {0, 0}}, {{2, 1}, {3, 1}, {0, 0}},
			{{2, 1}, {3, 1}, {0, 0}}, {{2, 1}, {0, 0}, {0, 0}}, {{2, 3}, {3, 4}, {0, 0}}, {{2, 1}, {3, 1}, {0, 0}},
			{{2, 3}, {3, 1}, {0, 0}}, {{2, 2}, {3, 4}, {0, 0}}};
	/**
	 * Set by gameOver and showVictory, cleared by resetState.
	 */
	public boolean gameEnded;
	Global game;
	/**
	 * Tutorial step from 0 to 11. updateWorld advances it by at most one step per tick, and
	 * showVictory picks its text by whether it reached 11.
	 */
	public int stage;
	// units[i]: x, y, type, construction progress, reserved, stock, first input, second input
	public byte[][] units;
	// projectiles[i]: x, y, load, unit, timer, target x, target y, direction, type, state, cell x, cell y
	public short[][] projectiles;
	/**
	 * Rows 0 to projectileCount-1 of projectiles are live. Every change is copied into
	 * counters[15].
	 */
	public int projectileCount;
	// Per unit type: {product, amount}, {first input, amount}, {second input, amount}
	public static final byte[][][] unitDesc = {{{0, 0}, {0, 0}, {0, 0}}, {{0, 0}, {0, 0}, {0, 0}}, {{2, 2}, {1, 2}, {0, 0}},
			{{0, 0}, {0, 0}, {0, 0}}, {{6, 1}, {0, 0}, {0, 0}}, {{0, 0}, {0, 0}, {0, 0}}, {{0, 0}, {9, 1}, {0, 0}},
			{{9, 1}, {16, 1}, {0, 0}}, {{10, 1}, {16, 1}, {0, 0}}, {{11, 1}, {16, 1}, {0, 0}},
			{{4, 2}, {10, 2}, {9, 2}}, {{5, 2}, {4, 2}, {0, 0}}, {{12, 2}, {6, 1}, {5, 1}}, {{13, 2}, {12, 2}, {0, 0}},
			{{14, 2}, {13, 2}, {0, 0}}, {{8, 4}, {12, 1}, {6, 1}}, {{0, 0}, {11, 5}, {0, 0}}};
	// Resource a porter carries from each unit type to the base
	public static final int[] carryResource = {7, 1, 2, 3, 6, 0, 0, 9, 10, 11, 4, 5, 12, 13, 14, 8, 0};
	/**
	 * Shared by the four save and load methods; each one opens it and closes it again, including
	 * on failure.
	 */
	public RecordStore saveStore;
	public int counterCount=15;
	public int score;
	/**
	 * Length is counterCount + 2 = 17, so indices 0 to 16 are valid. Index 15 mirrors
	 * projectileCount, and index 16 holds the sum of indices 7, 8 and 14 as rebuilt in
	 * updateProjectiles.
	 */
	public short[] counters = new short[counterCount + 2];
	/**
	 * Comes from the options record, or from a fresh random int when loadOptions fails.
	 */
	public int optionSeed;

	public GameWorld(Global g)
	{
		units = new byte[MAX_UNITS][8];
		unitTypeCounts = new int[17];
		projectiles = new short[MAX_PROJECTILES][12];
		game = g;
	}

	/**
	 * Leaves game null. This form only allocates the arrays, and every method that reaches
	 * game.canvas or game.mapGen needs the other constructor.
	 */
	public GameWorld()
	{
		units = new byte[MAX_UNITS][8];
		unitTypeCounts = new int[17];
		projectiles = new short[MAX_PROJECTILES][12];
	}

	/**
	 * Pay for the selected building, place its construction site and
	 * clear the trees around it.
	 */
	public void placeBuilding(int x,int y)
	{
		// Deducts each cost whose resource index is above 0, without checking the balance, so the
		// caller must make sure the stock is enough. For example, building 13 costs {2,3},{3,4}:
		// counters[2] drops by 3 and counters[3] by 4.
		for(int i=0;i<3;i++) {
			byte rn = buildingCosts[game.canvas.buildingIndex][i][0];
			if (rn>0) {
				counters[rn]-=buildingCosts[game.canvas.buildingIndex][i][1];
			}
		}
		
		// Tile value 45 shows the site until updateWorld swaps in the building tile for the type
		// once construction ends.
		game.mapGen.tiles[y][x]=45;
		// Clears bit 0 of marks over a 7x7 block without its corners; rows -3 and +3 span only
		// columns -2 to 2. Cells past the map edge throw and are skipped by the empty catch.
		for(int r = -3;r<=3;r++)
		{
			int sx=-3, ex=3;
			if(r==-3|r==+3) {
				sx=-2;ex=2;
			}
			for(int rx=sx;rx<=ex;rx++) {
				try {
					game.mapGen.marks[y+r][x+rx]&=0xfe;
				} catch (Exception ex2) {}
			}
		}
		// addUnit stores the canvas cursor and buildingIndex, not x and y. The unit record and the
		// map changes above therefore agree only when x,y is the cursor cell.
		addUnit();
	}

	public void countUnitTypes()
	{
		// Every unit type must be in 0..16, or the increment below indexes past the array.
		for(int i=0;i<17;i++) unitTypeCounts[i]=0;
		for(int i=0; i<unitCount; i++)
		{
			byte n=units[i][2];
			unitTypeCounts[n]++;
		}
	}

	/**
	 * Performs one simulation tick. It finishes new sites, runs one production batch per standing
	 * unit, refreshes the type counts and advances the tutorial stage. It then checks for victory,
	 * drives working workers and idle porters, and rolls the random map events. updateProjectiles
	 * moves the sprites separately.
	 */
	public void updateWorld()
	{
		for(int i=0;i<unitCount;i++)
		{
			// Progress starts at 0 in addUnit, so the increment reaches 1 on the first tick after
			// placement and the site stands after a single update.
			int d=units[i][3];
			if(d<1)
			{
				d++;
				units[i][3]=(byte)d;
				if(d==1)
				{
					// Construction finished: show the building on the map
					game.mapGen.tiles[units[i][1]][
					            units[i][0]
					                                ]= GameCanvas.BUILDING_TILES[units[i][2]];
					// Clears the bit 2 flag (0xfb) that addUnit set on the site cell.
					game.mapGen.marks[units[i][1]][
					            units[i][0]
					                                ]&=0xfb;
					// Units finish in index order, the worker first and the porter second.
					// removeUnitAt expects each unit's pair in slots 2i and 2i+1 in this order.
					addProjectile(units[i][2],
							units[i][0]*22,
							units[i][1]*22,
							i);
					// Both sprites start at the base and head for the unit's pixel position, which
					// is its tile times 22. Tile (3,5), for example, becomes target (66,110).
					addProjectile(PORTER_TYPE,
							units[i][0]*22,
							units[i][1]*22,
							i);
				}
			} else {
			
			// Types 7 to 9 and 16 skip the recipe step. Workers of types 7 to 9 spend their first
			// input in updateProjectiles, and type 16 turns five first inputs into 50 points. With
			// 7 in stock, for example, 2 remain.
			byte ut=units[i][2];
			if(ut>=7 && ut<=9 ||ut==16)
			{
				if(ut==16 && units[i][6]>=5)
				{
					units[i][6]-=5;
					score+=50;
				}
			} else
			{
			// Recipe from unitDesc: product and amount, then two inputs and their amounts. An
			// unused second input has amount 0 and so always passes the check.
			byte p=unitDesc[units[i][2]][0][0]
			            , pc=unitDesc[units[i][2]][0][1],
			            r=unitDesc[units[i][2]][1][0]
			                , rc=unitDesc[units[i][2]][1][1],
			            s=unitDesc[units[i][2]][2][0]
			                , sc=unitDesc[units[i][2]][2][1];
			// Makes one batch per tick. Type 10, for example, needs 2 of resource 10 and 2 of
			// resource 9: inputs 3 and 2 become 1 and 0, and the stock rises by 2.
			if ( p>0 && 
			units[i][6]>=rc&&units[i][7]>=sc ) 
			{
				units[i][6]-=rc;
				units[i][7]-=sc;
				units[i][5]+=pc;
			}
			}
			}
		}
		// Counting here lets the stage checks see units that finished during this tick.
		countUnitTypes();
		// Each case tests the condition of the current stage only, so stages advance in order.
		// Stages 3, 6 and 10 raise the level and show a region message; the others show the next
		// tip.
		switch(stage)
			{
			case 0:
				if(unitTypeCounts[1]>=1 && unitTypeCounts[2]>=1 && unitTypeCounts[0]>=1) {
					stage=1;
					game.canvas.showTip(LocalizedText.buildingHelp[
					             game.text.localeIndex]
								[stage]); 
				}
				break;
			case 1:
				if(unitTypeCounts[3]>=1) {
					stage=2;
					game.canvas.showTip(LocalizedText.buildingHelp[
					 game.text.localeIndex]
								[stage]); 
				}
				break;
			case 2:
				if(counters[2]>=10) {
					stage=3;
					game.canvas.showTip(LocalizedText.buildingHelp[
					             game.text.localeIndex]
								[stage]); 
				}
				break;
			case 3:
				if(counters[7]>=20) {
					level=2;
					stage=4;
					game.canvas.showMessage(game.canvas.regionName,
						LocalizedText.introPhaseOne[game.text.localeIndex]);
				}
				break;
			case 4:
				if(unitTypeCounts[7]>=1 && unitTypeCounts[8]>=1) {
					stage=5;
					game.canvas.showTip(LocalizedText.buildingHelp[
					             game.text.localeIndex]
								[stage]);
				}
				break;
			case 5:
				if(counters[9]>=5 && counters[10]>=5) {
					stage=6;
					game.canvas.showTip(LocalizedText.buildingHelp[
					             game.text.localeIndex]
								[stage]); 
				}
				break;
			case 6:
				if(counters[5]>=5) {
					level=3;
					stage=7;
					game.canvas.showMessage(game.canvas.regionName, 
							LocalizedText.introPhaseTwo[game.text.localeIndex]);
				}
				break;
			case 7:
				if(unitTypeCounts[12]>=1 && unitTypeCounts[4]>=1) {
					stage=8;
					game.canvas.showTip(LocalizedText.buildingHelp[
					             game.text.localeIndex]
								[stage]);
				}
				break;
			case 8:
				if(unitTypeCounts[13]>=1 && unitTypeCounts[14]>=1) {
					stage=9;
					game.canvas.showTip(LocalizedText.buildingHelp[
					             game.text.localeIndex]
								[stage]);
				}
				break;
			case 9:
				if(unitTypeCounts[15]>=1) {
					stage=10;
					game.canvas.showTip(LocalizedText.buildingHelp[
					 game.text.localeIndex]
								[stage]);
				}
				break;
			case 10:
				// The check is strict, so counters[16] must reach 21.
				if(counters[16]>20) {
					level=4;
					stage=11;
					game.canvas.showMessage(game.canvas.regionName,
							LocalizedText.introPhaseThree[game.text.localeIndex]
							 +" "+LocalizedText.threatWarnings[game.text.localeIndex][game.canvas.regionChoice] );
				}
				break;
			default:
				break;
			}
		
			// Reaching VICTORY_UNITS units ends the game at any stage; showVictory chooses its
			// text by stage.
			if(unitCount>=VICTORY_UNITS)
			{
				showVictory();
			}
			
		// This part of the tick handles workers standing on a tile (state 5) and porters idle at
		// their unit (type PORTER_TYPE, state 0).
		for(int i=projectileCount-1;i>=0;--i)
		{
			if(projectiles[i][9]==5)
			{
				projectiles[i][4]++;
				// The timer is reset to 0 on arrival in updateProjectiles, so the harvest takes
				// effect on the third tick after that.
				if(projectiles[i][4]==3)
				{
					short uType=projectiles[i][8];
					// For types other than 1, 3 and 7 to 9, only a type-0 worker on a tile of
					// value 5 with positive data takes one from that tile's count.
					if(uType!=1&&uType!=3&&(uType<7||uType>9))
					{
						if(uType==0
								&&game.mapGen.tiles[projectiles[i][11]][projectiles[i][10]]==5
								&&game.mapGen.tileData[projectiles[i][11]][projectiles[i][10]]>0)
							game.mapGen.tileData[projectiles[i][11]][projectiles[i][10]]--;
					} else
					{
						// Upper two bits: owner, lower six bits: amount left
						byte mapInfo=game.mapGen.tileData[projectiles[i][11]][projectiles[i][10]];
							// Masking after the shift undoes sign extension. Byte 0xC3 (-61), for
							// example, shifts to -1, and the mask yields owner 3.
							int dem=(mapInfo >>6&0x3);
							int val=mapInfo&0x3F;
							// Worked example: 0x45 gives owner 1 and amount 5, and 0x44 is written
							// back. When the amount reaches 0, the tile becomes 1 and owner and
							// amount are cleared together.
							if(--val<=0) {
								game.mapGen.tiles[projectiles[i][11]][projectiles[i][10]]=1;
							dem=0;
							val=0;
							}
							game.mapGen.tileData[projectiles[i][11]][projectiles[i][10]]=(byte)((dem<<6)|val);
					}
					// Harvesting types head back to their unit carrying their own type as load.
					// Arrival in state 6 adds one to the unit's stock.
					if(uType==1||uType==0||uType==3||uType>=7&&uType<=9)
					{
						short unit=projectiles[i][3];
						projectiles[i][5]=(short)(units[unit][0]*22);
						projectiles[i][6]=(short)(units[unit][1]*22);
						projectiles[i][9]=6;
						projectiles[i][7]=0;
						projectiles[i][2]=uType;
					}
				}
			} else if(projectiles[i][8]==PORTER_TYPE&&projectiles[i][9]==0)
			{
				short unit=projectiles[i][3];
				byte t=unitDesc[units[unit][2]][1][0];
				byte tc=unitDesc[units[unit][2]][1][1];
				byte r=unitDesc[units[unit][2]][2][0];
				byte rc=unitDesc[units[unit][2]][2][1];
				byte c=units[unit][6];
				byte s=units[unit][7];
				byte o=0;
				// The first input is preferred while the unit holds less than one batch and the
				// base holds at least a batch. Only then is the second input tried. For type 10
				// with 1 held and counters[10]=5, o becomes 10.
				if(t>0)
				{
					if(c<tc&&counters[t]>=tc)o=t;
					else if(r>0&&s<rc&&counters[r]>=rc)o=r;
				} 

	   			// The resource leaves the base stock at once, when the porter sets out.
	   			if(o>0)
				{
					projectiles[i][9]=2;
					projectiles[i][5]=(short)(units[unit][0]*22);
					projectiles[i][6]=(short)(units[unit][1]*22);
					projectiles[i][7]=0;
					projectiles[i][2]=o;
					// Resource 16 is the sum held in counters[16]. Taking one also takes one from
					// the first non-zero part (7, then 8, then 14), so the sum stays equal to its
					// parts after the decrement below.
					if(o==16)
					{
						if(counters[7]>0) counters[7]--;
						else if(counters[8]>0) counters[8]--;
						else if(counters[14]>0) counters[14]--;
					}
					counters[o]--; 
				} else if(units[projectiles[i][3]][5]>0)
   				{
					projectiles[i][9]=2;
					projectiles[i][5]=(short)(units[unit][0]*22);
					projectiles[i][6]=(short)(units[unit][1]*22);
					projectiles[i][7]=0;
					projectiles[i][2]=0;
   				}
			}
		}
		if(((game.canvas.random.nextInt())&0xFF)<glacierChance)
		{
   			game.mapGen.spreadGlacier();
		}
		if(((game.canvas.random.nextInt())&0xFF)<seaChance)
		{
   			game.mapGen.spreadSea();
		}
		if(((game.canvas.random.nextInt())&0xFF)<desertChance)
		{
   			game.mapGen.spreadDesert();
		}
		// spawnChance is 16 plus dayCount*26/500 capped at 16. Day 100 gives 16+5=21, and from day
		// 308 on it stays at 32.
		int sp=(game.canvas.dayCount*26)/500;
		if(sp>16) sp=16;
		sp+=16;
		spawnChance=sp;
		if(!game.canvas.hurricaneActive&& ((game.canvas.random.nextInt())&0xFF) < spawnChance)
		{
			game.canvas.spawnHurricane();
		}
		// Shift binds tighter than the comparison, so the threshold is three quarters of
		// spawnChance; 32 gives 24/256.
		if(!game.canvas.showQuake && ((game.canvas.random.nextInt())&0xFF)<(spawnChance*3)>>2)
		{ 
			game.canvas.randomizeQuake();
		}
		countUnitTypes();
	}

	/**
	 * Any exception, such as a missing store, is ignored.
	 */
	public void deleteSaveFile ()
	{
		try
		{
		  RecordStore.deleteRecordStore("globalw");
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Removes the unit on tile (x,y) and keeps units and projectiles packed. When no unit is on
	 * the tile, nothing changes.
	 */
	public void removeUnitAt (int x, int y)
	{
		int unitAt = -1;
		// Clearing a tile of value 60 ends the game instead of removing a unit.
		if(game.mapGen.tiles[y][x]==60)
		{
			game.mapGen.tiles[y][x]=1;
			gameOver();
			return;
		}
		for (int i = 0; i < unitCount; i++)
		{
			if(units[i][0]==x)
				if(units[i][1]==y)
				{
					unitAt=i;
					break;
				}
		}
		if(unitAt!=-1)
		{
			if(unitCount>0)
			{
				// Move the last unit and its two projectiles into the freed slots. Standing units
				// come first and sites follow, so a standing unit's slots take the last standing
				// unit and its pair, and the last unit fills the slot that one leaves.
				unitCount--;
				boolean standing=units[unitAt][3]>0;
				// For a standing unit, last is the highest standing unit, at projectileCount/2 -
				// 1. For a site it is the last row. Example: 5 units, 4 of them standing, and
				// standing unit 1 removed. Row 3 moves to 1 and row 4 to 3, and projectile slots 7
				// and 6 move to 3 and 2.
				int last=standing?(projectileCount>>1)-1:unitCount;
				byte[] lastUnit=units[last];
				System.arraycopy(lastUnit, 0, units[unitAt], 0, 8);
				System.arraycopy(units[unitCount], 0, units[last], 0, 8);
				// Unit i owns the projectiles in slots 2i (worker) and 2i+1 (porter) once it stands,
				// and none before. The last two slots are copied into that pair, the higher one
				// first, and their owner field is pointed at unitAt. Those last two slots belong to
				// the last standing unit, so its pair moves along with it.
				if(standing)
				{
					// When unitAt is itself the last standing unit, the two slots copy onto
					// themselves, and the decrements alone drop the pair.
					int lastProjectile=unitAt<<1;
					projectileCount--;
					System.arraycopy(projectiles[projectileCount], 0, projectiles[lastProjectile+1], 0, 12);
					projectiles[(lastProjectile)+1][3]=(short)unitAt;
					projectileCount--;
					System.arraycopy(projectiles[projectileCount], 0, projectiles[lastProjectile], 0, 12);
					projectiles[lastProjectile][3]=(short)unitAt; 
					counters[15]=(short)projectileCount;
				}
			}
			// Only the tile is reset; the marks flags of the cell are left as they are.
			game.mapGen.tiles[y][x]=1;
		}
	}

	/*
	 * The finders below scan a roughly round area of radius 3 around (x, y)
	 * and return the found cell as (row << 8) + column, or 0.
	 */
	public int findFreeTileNear(int x,int y)
	{
		// The scan covers a 7x7 block without its four corners and skips the cells off the map.
		// Rows run bottom to top and columns right to left, so the lowest, rightmost match wins. A
		// match at row 0, column 0 would encode as 0 and read as not found.
		for(int r = 3;r>=-3;r--)
		{
			// Rows -3 and +3 are narrowed to columns -2 to 2, which removes the corners of the 7x7
			// block.
			int sx=-3, ex=3;
			if(r==-3|r==3) {
				sx=-2;ex=2;
			}
			for(int rx=ex;rx>=sx;rx--) {
				// The map is 64x64, so valid cells are 0 to 63 in each direction.
				if(y+r<0||y+r>63||x+rx<0||x+rx>63) continue;
				if((rx==0)&(r==0)) continue;
				byte typ=game.mapGen.tiles[y+r][x+rx];
				// A tile of value 5 counts only while its data is positive. Tiles 3, 4, 11 and 12
				// count whatever their data.
				if(typ==5)
					if(game.mapGen.tileData[y+r][x+rx]>0)
						return ((y+r)<<8)+x+rx;
				if(typ==3||typ==4||typ==11||typ==12)
					return ((y+r)<<8)+x+rx;
			}
		}
		// Example encoding: row 10, column 12 is returned as 10*256+12 = 2572.
		return 0;
	}
	
	/**
	 * Rows run top to bottom and columns right to left, and the center cell is skipped. Tile type
	 * is ignored; only the owner bits and a positive amount in tileData count. Types 7, 8 and 9
	 * search for owners 1, 2 and 3.
	 */
	public int findTileByOwner(int x,int y,int owner)
	{
		for(int r = -3;r<=3;r++)
		{
			int sx=-3, ex=3;
			if(r==-3|r==+3) {
				sx=-2;ex=2;
			}
			for(int rx=ex;rx>=sx;rx--) {
				if(y+r<0||y+r>63||x+rx<0||x+rx>63) continue;
				if((rx==0)&(r==0)) continue;
				byte mapInfo=game.mapGen.tileData[y+r][x+rx];
				int val=mapInfo&0x3F;
				int dem=(mapInfo >>6&0x3);
				if(dem==owner)
					if(val>0)
					return ((y+r)<<8)+x+rx;
			}
		}
		return 0;
	}
	
	/**
	 * Unlike the other finders, the center cell is included. Rows run top to bottom and columns
	 * left to right.
	 */
	public int findTileOfType(int x,int y,int type)
	{
		for(int r = -3;r<=3;r++)
		{
			int sx=-3, ex=3;
			if(r==-3|r==3) {
				sx=-2;ex=2;
			}
			for(int rx=sx;rx<=ex;rx++) {
				if(y+r<0||y+r>63||x+rx<0||x+rx>63) continue;
				
					byte typ=game.mapGen.tiles[y+r][x+rx];
					// tileData is a signed byte, so values with the top bit set, meaning owner 2
					// or 3, are not above 0 and do not match.
					if(typ==type)
						if(game.mapGen.tileData[y+r][x+rx]>0)
						return ((y+r)<<8)+(x+rx);
			}
		}
		return 0;
	}

	public int findPlantTile(int x,int y)
	{
		for(int r = -3;r<=3;r++)
		{
			int sx=-3, ex=3;
			if(r==-3|r==+3) {
				sx=-2;ex=2;
			}
			for(int rx=sx;rx<=ex;rx++) {
				if(y+r<0||y+r>63||x+rx<0||x+rx>63) continue;
				if((rx==0)&(r==0)) continue;
				byte typ=game.mapGen.tiles[y+r][x+rx];
				int who=game.mapGen.tileData[y+r][x+rx];
				who=((who >>6)&0x3);
				// Matches tile 42 or 43 with owner 0 and an amount left in the low six bits.
				if(typ==42|typ==43)
						if(who==0)
						if((game.mapGen.tileData[y+r][x+rx]&0x3F)>0)
						return ((y+r)<<8)+(x+rx);
			}
		}
		return 0;
	}
	
	public void gameOver()
	{
		gameEnded=true;
		game.canvas.noGameRunning=true;
		
		game.canvas.hasSave=false;
		game.canvas.hasName=false;
		game.canvas.soundPlaying=false;
		game.canvas.musicOn=true;
		// The message names the hurricane when hurricaneHit is set, and otherwise the disaster of
		// the current region.
		if(hurricaneHit)
			game.canvas.showMessage(game.text.translate("Game Over"),
					LocalizedText.gameOverLoseText[game.text.localeIndex]+
				" "+LocalizedText.hurricaneMessage[game.text.localeIndex]);
		else
			game.canvas.showMessage(game.text.translate("Game Over"),
					LocalizedText.gameOverLoseText[game.text.localeIndex]
					+" "+LocalizedText.disasterMessages[game.text.localeIndex]
					          [game.canvas.regionChoice]);
	}

	public void showVictory()
	{
		gameEnded=true;
		game.canvas.noGameRunning=true;
		
		game.canvas.hasSave=false;
		game.canvas.soundPlaying=false;
		// Below stage 11, the game ends on the survival text. Finishing stage 11 moves
		// regionChoice on to the next region, 0 to 1 to 2 and back to 0.
		if(stage<11) {
			game.canvas.showMessage(game.text.translate(
					"Congratulations!"),LocalizedText.survivalEndText
					[game.text.localeIndex]);
		} else {
			
			game.canvas.showMessage(game.text.translate(
					"Congratulations!"),LocalizedText.victoryText[
					                       game.text.localeIndex]);
			game.canvas.regionChoice++;
			if(game.canvas.regionChoice>2) game.canvas.regionChoice=0;
		}
	}
	
	public void probeSaveStore()
	{
		try
		{
		// Opening with create set to false throws when the store does not exist, so hasSave
		// reports whether a save is present.
		saveStore=RecordStore.openRecordStore("globalw",false);
		game.canvas.hasSave=true;
		saveStore.closeRecordStore();
		} catch (Exception e)
		{
			game.canvas.hasSave=false;
		}
	}
	
	/**
	 * Resets stage, level and canvas position only. Units, projectiles and counters are cleared by
	 * resetState.
	 */
	public void startNewGame()
	{
		level=1;
		stage=0;
		game.canvas.dayCount=1;
		game.canvas.buildingIndex=0;
		game.canvas.cursorX = game.canvas.baseX;
		game.canvas.cursorY = game.canvas.baseY;
		game.canvas.hurricaneActive = false;
		game.canvas.hurricaneInView = false;	
	}
	
	/**
	 * Moves projectile i 2 pixels along its direction and updates its cell. It returns true only
	 * on the call that reaches the target.
	 */
	public boolean advanceProjectile(int i)
	{
		boolean done=false;
   		short pX=projectiles[i][0];
   		short pY=projectiles[i][1];
   		// Direction 4 means arrived, and the projectile stays still until its next trip resets the
   		// direction to 0.
   		if(projectiles[i][7]!=4)
   		{
   			// Positions start at multiples of 22 and change by 2, so a projectile lines up with a
   			// tile every 11 steps. A new direction is chosen only at those points.
   			if(pX%22==0)
   				if(pY%22==0) done=chooseDirection(i);
   			switch(projectiles[i][7])
   			{
   			case 0:
   			projectiles[i][1]+=2;break;
   			case 1:
   			projectiles[i][0]+=2;break;
   			case 2:
   			projectiles[i][1]-=2;break;
   			case 3:
   			projectiles[i][0]-=2;break;
   			default:
   			break;
   			}
   		}
   		// The cell is updated on every call, so marks and the harvest code in updateWorld see the
   		// tile the sprite is currently in.
   		projectiles[i][10]=(short)(projectiles[i][0]/22);
   		projectiles[i][11]=(short)(projectiles[i][1]/22); 
		return done;
	}
	
	public void addUnit()
	{
		// At MAX_UNITS, placement is ignored. Costs already deducted and map changes made by
		// placeBuilding stay.
		if(unitCount<MAX_UNITS)
		{
			units[unitCount][0]=(byte)game.canvas.cursorX;
			units[unitCount][1]=(byte)game.canvas.cursorY;
			units[unitCount][2]=(byte)game.canvas.buildingIndex;
			units[unitCount][3]=0; // Progress of construction
			units[unitCount][4]=0;
			// Mark the underlying map cell as under construction
			game.mapGen.marks[game.canvas.cursorY][game.canvas.cursorX]
			                            	|=4;
			units[unitCount][5]=0; // Stock count
			units[unitCount][6]=0; // First input count
			units[unitCount][7]=0; // Second input count
			unitCount++;
			score+=10;
		}
	}

	public void addProjectile(int type,int x,int y,int unit)
	{
		if(projectileCount<MAX_PROJECTILES)
		{
			projectiles[projectileCount][0]=(short)(game.canvas.baseX*22);
			projectiles[projectileCount][1]=(short)(game.canvas.baseY*22);
			projectiles[projectileCount][2]=0;
			projectiles[projectileCount][5]=(short)x;
			projectiles[projectileCount][6]=(short)y;
			projectiles[projectileCount][8]=(short)type;
			// Porters start idle (state 0) and wait for updateWorld to give them work. Workers
			// start in state 2, walking to their unit.
			if(type==PORTER_TYPE)
				projectiles[projectileCount][9]=0;
			else
				projectiles[projectileCount][9]=2;
			projectiles[projectileCount][3]=(short)unit;
			projectiles[projectileCount][4]=0;
			projectiles[projectileCount][7]=0;
			projectiles[projectileCount][10]=0;
			projectiles[projectileCount][11]=0;
			projectileCount++;
			counters[15]=(short)projectileCount;
		}
	}

	/**
	 * x and y are tile coordinates, stored as pixel targets.
	 */
	public void setPosition(int i,int x,int y)
	{
		projectiles[i][5]=(short)(x*22);
		projectiles[i][6]=(short)(y*22);
	}

	/**
	 * Reads fields in exactly the order saveGame writes them, so a change to one must be made in
	 * the other. Only the first record is read. A truncated record throws part way through, and
	 * the fields read before that keep their new values.
	 */
	public void loadGame()
	{
		try
		{
			// Opening with create set to true makes an empty store when none exists, and then
			// nothing is loaded.
			saveStore=RecordStore.openRecordStore("globalw",true);
			
			if(saveStore.getNumRecords()>0)
			{
				RecordEnumeration recordE=saveStore.enumerateRecords(
						null, null, true);
				ByteArrayInputStream iR=new ByteArrayInputStream(recordE.nextRecord());
				DataInputStream dI=new DataInputStream(iR);
				game.canvas.regionChoice=dI.readByte();
				level=dI.readInt();
				stage=dI.readInt();
				for(int y=0;y<64;y++) {
				for(int x=0;x<64;x++)
				{
					game.mapGen.tiles[y][x]=dI.readByte();
					game.mapGen.marks[y][x]=dI.readByte();
					game.mapGen.tileData[y][x]=dI.readByte();
				}}
				for(int y=0;y<64;y++)
				{
					game.mapGen.ridge[y]=dI.readByte();
					game.mapGen.surface[y]=dI.readByte();
					game.mapGen.floor[y]=dI.readByte();
				}
				unitCount=dI.readShort();
				for(int i=0;i<unitCount;i++)
					for(int c=0;c<8;c++)
						 units[i][c]=dI.readByte();
				projectileCount=dI.readShort();
				for(int i=0; i<projectileCount;i++)
					for(int c=0;c<12;c++)
							projectiles[i][c]=dI.readShort();
				for(int i=0;i<counters.length;i++)
					counters[i]=dI.readShort();
				game.canvas.dayCount=dI.readInt();
				game.canvas.buildingIndex=dI.readByte();
				game.canvas.cursorX=dI.readByte();
				game.canvas.cursorY=dI.readByte();
				game.canvas.hurricaneActive=dI.readBoolean();
				game.canvas.hurricaneInView=dI.readBoolean();
				game.canvas.spriteX=dI.readInt();
				game.canvas.spriteY=dI.readInt();
				game.canvas.driftX=dI.readInt();
				game.canvas.driftY=dI.readInt();
				score=dI.readInt();
				game.canvas.showQuake=dI.readBoolean();
				game.canvas.quakeOffset=dI.readInt();
				// The shake offsets are not part of the record and are set to 4 on every load.
				game.canvas.shakeX=4;
				game.canvas.shakeY=4;
			}
			saveStore.closeRecordStore();	
		} catch (Exception e)
		{ 
			// A failed read still closes the store.
			try { saveStore.closeRecordStore(); } catch (Exception e2) {}
			}
	}
	
	/**
	 * Reads the seed and locale index; index 1 selects "ru" and any other value "en". With an
	 * empty store, neither field changes.
	 */
	public void loadOptions()
	{
		try
		{
			saveStore=RecordStore.openRecordStore("globalwopt",true);
			if(saveStore.getNumRecords()>0)
			{
				RecordEnumeration recordE=saveStore.enumerateRecords(
						null, null, true);
				ByteArrayInputStream iR=new ByteArrayInputStream(recordE.nextRecord());
				DataInputStream dI=new DataInputStream(iR);
				optionSeed=dI.readInt();
				game.text.localeIndex=dI.readInt();
				if(game.text.localeIndex==1)
				{
					game.text.locale="ru";
				} else game.text.locale="en"; 
				game.canvas.soundOn=true;
			}
			saveStore.closeRecordStore();	
		} catch (Exception e)
		{ 
			try { saveStore.closeRecordStore(); } catch (Exception e2) {}
			// A random seed is drawn only when reading fails, not when the store is empty.
			optionSeed=game.canvas.random.nextInt();
			game.canvas.soundOn=true;
		}
	}
	
	/**
	 * Serializes everything to a byte buffer first, so a failure while writing fields leaves the
	 * store untouched. The map alone takes 64*64*3 = 12288 bytes. Region choice, buildingIndex and
	 * the cursor are written with writeByte, which keeps their low 8 bits.
	 */
	public void saveGame()
	{

		ByteArrayOutputStream dO=new ByteArrayOutputStream();
		DataOutputStream dataO = new DataOutputStream(dO);
		try
		{
			
			dataO.writeByte(game.canvas.regionChoice);
			dataO.writeInt(level);
			dataO.writeInt(stage);
			for(int y=0;y<64;y++) {
				for(int x=0;x<64;x++)
			{
				dataO.writeByte(game.mapGen.tiles[y][x]);
				dataO.writeByte(game.mapGen.marks[y][x]);
				dataO.writeByte(game.mapGen.tileData[y][x]);
			}}
			for(int y=0;y<64;y++)
			{
				dataO.writeByte(game.mapGen.ridge[y]);
				dataO.writeByte(game.mapGen.surface[y]);
				dataO.writeByte(game.mapGen.floor[y]);
			}
			dataO.writeShort(unitCount);
			for(int i=0;i<unitCount;i++)
				for(int c=0;c<8;c++)
					 dataO.writeByte(units[i][c]);
			dataO.writeShort(projectileCount);
			for(int i=0; i<projectileCount;i++)
				for(int c=0;c<12;c++)
						dataO.writeShort(projectiles[i][c]);
			for(int i=0;i<counters.length;i++)
				dataO.writeShort(counters[i]);
			dataO.writeInt(game.canvas.dayCount);
			dataO.writeByte(game.canvas.buildingIndex);
			dataO.writeByte(game.canvas.cursorX);
			dataO.writeByte(game.canvas.cursorY);
			dataO.writeBoolean(game.canvas.hurricaneActive);
			dataO.writeBoolean(game.canvas.hurricaneInView);
			dataO.writeInt(game.canvas.spriteX);
			dataO.writeInt(game.canvas.spriteY);
			dataO.writeInt(game.canvas.driftX);
			dataO.writeInt(game.canvas.driftY);
			dataO.writeInt(score);
			dataO.writeBoolean(game.canvas.showQuake);
			dataO.writeInt(game.canvas.quakeOffset);
			byte[] result=dO.toByteArray();
			saveStore=RecordStore.openRecordStore("globalw",true);
			// Deleting and recreating the store leaves exactly one record, the one loadGame reads
			// first.
			if(saveStore.getNumRecords()>0)
			{
				saveStore.closeRecordStore();
				RecordStore.deleteRecordStore("globalw");
				saveStore=RecordStore.openRecordStore("globalw",true);
			}
			saveStore.addRecord(result,0,result.length);
			saveStore.closeRecordStore();
		} catch (Exception e) {
			// A failed write, such as a full store, still closes the store.
			try { saveStore.closeRecordStore(); } catch (Exception e2) {}
		}
	}

	public void saveOptions()
	{
		ByteArrayOutputStream dO=new ByteArrayOutputStream();
		DataOutputStream dataO = new DataOutputStream(dO);
		try
		{
			int localeIndex=0;
			// The == test compares references. String literals are interned, so it matches the
			// "ru" literal that loadOptions assigns.
			if(game.text.locale=="ru")localeIndex=1;
			 
			dataO.writeInt(optionSeed);
			dataO.writeInt(localeIndex);
			dataO.writeBoolean(game.canvas.soundOn);
			byte[] result=dO.toByteArray();
			saveStore=RecordStore.openRecordStore("globalwopt",true);
			if(saveStore.getNumRecords()>0)
			{
				saveStore.closeRecordStore();
				RecordStore.deleteRecordStore("globalwopt");
				saveStore=RecordStore.openRecordStore("globalwopt",true);
			}
			saveStore.addRecord(result,0,result.length);
			saveStore.closeRecordStore();
		} catch (Exception e) {
			// A failed write, such as a full store, still closes the store.
			try { saveStore.closeRecordStore(); } catch (Exception e2) {}
		}
	}
	
	/**
	 * Clears units, projectiles and counters for a new game, and leaves the map as it is.
	 */
	public void resetState()
	{
		for(int i=0; i<counters.length;i++)
		counters[i] = 0;
		unitCount=0;
		countUnitTypes();
		projectileCount=0;
		// Every building costs resource 2, and many also cost resource 3, so the game starts with
		// 10 of each. That covers, for example, ten buildings of type 0.
		counters[2]=10;
		counters[3]=10;
		level=1;
		stage=0;
		score=0;
		gameEnded=false;
	}

	/*
	 * Pick the next step direction of a projectile towards its target;
	 * returns true once the target cell is reached.
	 */
	public boolean chooseDirection(int i)
   	{
		boolean arrived=false;
		int difX=projectiles[i][5]-projectiles[i][0];
		int difY=projectiles[i][6]-projectiles[i][1];
		int realDiffX=difX;
		int realDiffY=difY;
		boolean diffXIsPositive=true;
		boolean diffYIsPositive=true;
		boolean choosePerpendicular=false;
		int direction;
		if(difX<0)
		{
			difX=-difX;
			diffXIsPositive=false;
		}
		if(difY<0)
		{
			difY=-difY;
			diffYIsPositive=false;
		}
		// The target is reached once both distances are under one tile. Bit 2 is then set in marks
		// of the current cell.
		if(difX<22)
			if(difY<22)
		{
				direction=4;
				game.mapGen.marks[projectiles[i][11]]
		   [projectiles[i][10]]|=4;
				projectiles[i][7]=(short)direction;
				return true;
		}
		// Type-0 workers walking to or from a tile take a fixed path. Other projectiles use the
		// weighted random choice below.
		if(projectiles[i][8]==0&&(projectiles[i][9]==4||projectiles[i][9]==6))
		{
			// Example: offset (44,-66) has a sum of -22, and since difX is at least 22, the worker
			// steps +x. With a positive sum, it moves along y unless it is already within a tile
			// vertically.
			if (realDiffX+realDiffY>0)
			{
				if(difY<22)
				{
					if(realDiffX>0)direction=1;
					else direction=3;
				} else
				{
					if(realDiffY>0)direction=0;
							else direction=2;
				}
			} else if(difX<22)
			{
						if(realDiffY>0)direction=0;
								else direction=2;
			}
			else if(realDiffX>0)direction=1;
			else direction=3;
		} else
		{
		// Random choice weighted by the remaining distance on each axis
		if(((game.canvas.random.nextInt())&0xFFFF)*(difX+difY)>>16 < difY)
					choosePerpendicular=true;
				// The product of a 16-bit random value and difX+difY, shifted down 16, falls in 0
				// to difX+difY-1, so y is picked with probability difY/(difX+difY). For difX 66
				// and difY 22, that is 1/4.
				if(choosePerpendicular)
				{
					if(diffYIsPositive)direction=0;
					else direction=2;
				}
				else
					if(diffXIsPositive)direction=1;
					else direction=3;
		}
		projectiles[i][7]=(short)direction;
		return arrived;
	} 

	public void updateProjectiles()
	{
		int target=0;
		try
		{
   		// Flag value 2 marks cells holding a projectile. It is cleared here for every projectile and
   		// set again after the pass. Any exception ends the whole pass, including the re-marking.
   		for(int i=projectileCount-1;i>=0;--i) // Free up the cells occupied by projectiles
   		{
   		game.mapGen.marks[projectiles[i][11]][projectiles[i][10]]&= 0xfd;
   		}
		for(int i=projectileCount-1;i>=0;--i)
		{
			switch(projectiles[i][9])
			{
			// Idle workers of types 7 to 9 wake up as soon as their unit holds a first input. Idle
			// porters are handled in updateWorld.
			case 0:
			{
   				short t=projectiles[i][8];
   				if(t>=7&&t<=9)
   				{
   					short unit=projectiles[i][3];
   					if(units[unit][6]>0)
   						projectiles[i][9]=3;
   				}
   				break;
			}
   			case 2:
   			{
   				// The rest of this case runs only on the tick of arrival at the unit.
   				if(!advanceProjectile(i)) break;
   				short t=projectiles[i][8];
   				// Types 0, 1, 3 and 7 to 9 switch to searching for a tile. Porters unload and
   				// choose the next trip. Other types go idle.
   				if(t!=0&&t!=1&&t!=3&&(t<7||t>9))
   				{
   					if(t==PORTER_TYPE)
					{
						// Porter arrived at its unit: unload, then decide the next trip
						short unit=projectiles[i][3];
						byte needs=units[unit][2];
						short r=projectiles[i][2];
						// The load goes to the first or second input slot it matches. A load
						// matching neither is cleared without being stored.
						if(r>0)
						{
							if(r==unitDesc[needs][1][0])
							{
								units[unit][6]++;
							}
							else if(r==unitDesc[needs][2][0])
							{
								units[unit][7]++;
							}
							projectiles[i][2]=0;
						}
						unit=projectiles[i][3];
						needs=units[unit][2];
						// Finished stock comes first. One unit of it is taken to the base as the
						// resource carryResource gives for the type; type 2, for example, carries
						// resource 2.
						if(units[unit][5]>0)
						{
							projectiles[i][9]=7;
							projectiles[i][5]=
								(short)(game.canvas.baseX*22);
							projectiles[i][6]=
								(short)(game.canvas.baseY*22);
							projectiles[i][2]=
								(short)carryResource[units[unit][2]];
							projectiles[i][7]=0;
							units[unit][5]--;
							break;
						}
						// When both inputs already cover a batch, the porter waits idle. Otherwise
						// it walks back empty, and updateWorld sends it out again from state 0.
						if(units[unit][6]>=unitDesc[needs][1][1]&&
								units[unit][7]>=unitDesc[needs][2][1] )
						{
							projectiles[i][9]=0;
							break;
						}
						projectiles[i][9]=7;
						projectiles[i][5]=
							(short)(game.canvas.baseX*22);
						projectiles[i][6]=
							(short)(game.canvas.baseY*22);
						projectiles[i][7]=0;
						projectiles[i][2]=0;
						break;
					}
					projectiles[i][9]=0;
					break;
   				}
   				projectiles[i][9]=3;
   				break;
   			}
   			case 3:
   			{
   				short t=projectiles[i][8];
   				short unit=projectiles[i][3];
   				if(t!=1&&t!=3)
   				{
   					if(t==0)
   					{
   						target=findFreeTileNear(
   								units[projectiles[i][3]][0],
   								units[projectiles[i][3]][1]
   								);
   						if(target==0)
   						{
   							projectiles[i][9]=0;
   							break;
   						}
   						projectiles[i][9]=4;
   						projectiles[i][5]=(short)((target&0x00FF)*22);
   						// Columns are at most 63, so adding 1 never carries into the row byte, and
   						// this equals target>>8.
   						projectiles[i][6]=(short)(((target+1)>>8)*22);
   						projectiles[i][7]=0;
   						projectiles[i][2]=0;
   						break;
   					}
   					if(t>=7&&t<=9)
   					{
   						// The first input is taken before the search, so a failed search still
   						// uses it up. The owner searched is t-6.
   						if(units[unit][6]>0)
   						{
   							units[unit][6]--;
   							target=findTileByOwner(
   									units[projectiles[i][3]][0],
   									units[projectiles[i][3]][1],
   									t-6
   									);
   							if(target!=0)
   							{
   								projectiles[i][9]=4;
   								projectiles[i][5]=(short)((target&0x00FF)*22);
   								projectiles[i][6]=(short)((target>>8)*22);
   								projectiles[i][7]=0;
   								projectiles[i][2]=0;
   								break;
   							}
   							projectiles[i][9]=0;
   							break;
   						}
   						projectiles[i][9]=0;
   					}
   					break;
   				}
   				if(t==1)
   					target=findTileOfType(
   							units[projectiles[i][3]][0],
   							units[projectiles[i][3]][1],
   							41
   							);
   				if(t==3)
   					target=findPlantTile(
   							units[projectiles[i][3]][0],
   							units[projectiles[i][3]][1]
   							);
   				if(target!=0)
   				{
   					projectiles[i][9]=4;
   					projectiles[i][5]=(short)((target&0x00FF)*22);
   					projectiles[i][6]=(short)((target>>8)*22);
   					projectiles[i][7]=0;
   					projectiles[i][2]=0;
   					break;
   				}
   				// Types 1 and 3 go idle when no tile is found. Other types reach this case only as
   				// workers and fall through the break above unchanged.
   				projectiles[i][9]=0;
   				break;
   			}
			// Arriving on the target tile starts work; updateWorld counts the timer from 0.
			case 4:
				if(advanceProjectile(i))
				{
					projectiles[i][9]=5;
					projectiles[i][4]=0;
				}
				break;
			// Back at the unit, the worker adds one to its stock and searches again at once.
			case 6:
				if(advanceProjectile(i))
				{
					projectiles[i][9]=3;
					short unit=projectiles[i][3];
					units[unit][5]++;
				}
				break;
			case 7:
			{
				// Delivering a resource to the base
				if(!advanceProjectile(i))
					break;
				short unit=projectiles[i][3];
				// An empty return trip carries load 0 and adds to counters[0].
				counters[projectiles[i][2]]++;
				// counters[16] is rebuilt as the sum of resources 7, 8 and 14 after every
				// delivery, which keeps it in step with the stage 10 check and with the porter
				// logic for resource 16.
				counters[16]=(short)(counters[7]
						+counters[8]+
						counters[14]);
				// While the unit still has stock, the porter goes straight back for more;
				// otherwise it waits idle.
				if(units[unit][5]>0)
				{
					projectiles[i][9]=2;
					projectiles[i][5]=(short)(units[unit][0]*22);
					projectiles[i][6]=(short)(units[unit][1]*22);
					projectiles[i][7]=0;
					projectiles[i][2]=0;
					break;
				}
				projectiles[i][9]=0;
				break;
			}
			default:
				break;
			}
		}
		// Re-marking after all moves leaves bit 2 set on each cell now occupied by a projectile.
		for(int i=projectileCount-1;i>=0;--i)
   			game.mapGen.marks[projectiles[i][11]][projectiles[i][10]]|=2;
		} catch (Exception e) {	}
	}
}
