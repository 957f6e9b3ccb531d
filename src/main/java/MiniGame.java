/**
 * Game
 */
public class MiniGame extends Conversation
{
	/** user who started the game */
	private String user;
	/** conversation running */
	private boolean done = false;
	/** wait event for summoned user */
	private UserWaitEvent we = new UserWaitEvent();

	public class Location
	{
		int terraintype;
		int passable;
		int building;
	}
	public class Character
	{
		String name;
		int hp;
		int mp;
		int wisdom;
		int defense;
		int strength;
		int exp;
		int level;
		int gain;
		int cclass;
	}

	public class Monster
	{
		int north;
		int west;
		int defence;
		int strength;
		int wisdom;
		int exp;
		String name;
	}

	private Monster m1;
	private Character pc = new Character();
	private int player;
	private String name;
	private int weapon;
	private int armor;
	private int HP;
	private int enemie1;
	private int enemie2;
	private int level;
	private int chartype;
	private static final int FIGHTER = 1;
	private static final int MAGE = 2;
	private static final int FIGHTERMAGE = 3;
	private int north = 1;
	private int west = 1;
	private Location[][] map = new Location[20][20];
	private static final int PASSABLE = 1;
	private static final int NONPASSABLE = 2;
	private static final int GRASSY = 3;
	private static final int INBUILDING = 4;
	private static final int ROAD = 5;
	private String[][] mapdesc = new String[20][20];

	/**
	 * Constructor
	 * @param bot bot-level connection information
	 * @param summoner summoning user
	 */
	public MiniGame(WaitBot bot, String summoner)
	{
		super(bot);
		user = summoner;
	}

	/**
	 * Game command parser
	 * @param command command parameter string
	 */
	private void command(String command) throws InterruptedException
	{
		if ( command.equalsIgnoreCase("help"))
		{
			send("To move there are four directions: North, East, West, and"
				+ " South. To move north hit \"n\" key, to move East hit the \"e\""
				+ " key, to move West hit the \"w\" key, to move South hit the \"s\""
				+ " key. To quit, type quit.");
		}
		if (command.equalsIgnoreCase("quit"))
		{
			done = true;
			send("Thank-You for playing Guardians Journy");
		}
		if ( command.equals("n"))
		{
			// Moves index map[north+1][west] with no bounds check; stepping north from row 19
			// would throw ArrayIndexOutOfBoundsException, so the outer rows must stay
			// non-passable.
			if (map[north+1][west].passable == PASSABLE)
			{
				send("you went north");
				north += 1;
			}
			else
			{
				send("impassible");
			}
			showLocationInfo();
		}
		if ( command.equals("s"))
		{
			if (map[north-1][west].passable == PASSABLE)
			{
				send("you went south");
				north -= 1;
			}
			else
			{
				send("impassible");
			}
			showLocationInfo();
		}
		if ( command.equals("w"))
		{
			// West increases the column index and east decreases it, the reverse of the usual
			// left-to-right layout.
			if (map[north][west+1].passable == PASSABLE)
			{
				send("you went west");
				west += 1;
			}
			else
			{
				send("impassible");
			}
			showLocationInfo();
		}
		if ( command.equals("e"))
		{
			if (map[north][west-1].passable == PASSABLE)
			{
				send("you went east");
				west -= 1;
			}
			else
			{
				send("impassible");
			}
			showLocationInfo();
		}
	}

	/** @see Conversation#converse */
	public void converse() throws InterruptedException
	{
		load();
		while (!done)
		{
			String command = waitForResponse();
			command(command);
		}
	}
	public void load() throws InterruptedException
	{
		send("Welcome to Guardians Journy");
		m1 = new Monster();
		m1.north = 5;
		m1.west = 5;
		enemie1 = (int)(Math.random()*10);
		pc.hp = 50;
		pc.mp= 25;
		pc.exp = 0;
		pc.strength = 2;
		pc.defense = 2;
		// Every cell must be created before the passable and terrain writes below, or those writes
		// throw NullPointerException.
		for (int i = 0; i < 20; i++)
		{
			for (int i2 = 0; i2 < 20; i2++)
			{
				map[i][i2] = new Location();
			}
		}
		// Cells left unset keep passable 0, which differs from PASSABLE, so only the listed cells
		// can be entered.
		map[2][1].terraintype = ROAD;
		map[1][1].terraintype = GRASSY;
		map[1][3].passable = PASSABLE;
		map[2][1].passable = PASSABLE;
		map[2][3].passable = PASSABLE;
		map[3][1].passable = PASSABLE;
		map[3][3].passable = PASSABLE;
		map[4][1].passable = PASSABLE;
		map[4][2].passable = PASSABLE;
		map[4][3].passable = PASSABLE;
		map[5][3].passable = PASSABLE;
		map[6][1].passable = PASSABLE;
		map[6][2].passable = PASSABLE;
		map[6][3].passable = PASSABLE;
		map[7][1].passable = PASSABLE;
		map[7][2].passable = PASSABLE;
		// Start cell is (1,1); its only open neighbour is (2,1), so the first hint offered is
		// north.
		showLocationInfo();
	}
	/**
	 * Send a response to the current channel or a user via whisper
	 * @param str text string
	 */
	protected void send(String str) throws InterruptedException
	{
		// In the "java 101" channel replies go to the channel; anywhere else they are whispered to
		// the summoning user.
		if( bot.getProperty("chat.currentchannel").equalsIgnoreCase("java 101"))
		{
			super.send(str);
		}
		else
		{
			super.send("/w " + user + " " + str);
		}
		// Short pause after each send, which also makes the method a point where interruption can
		// be raised.
		Thread.sleep( 1);
	}
	private void showLocationInfo() throws InterruptedException
	{
			send("You are at ("+north+","+west+")");
			if (north == 2 && west ==1)
			{send ("You see an old man");}
			if (map[north][west].terraintype == GRASSY)
			{
				send("you are in a grassy area");
			}
			// Probes all four neighbours, so the current cell must never sit on row or column 0 or
			// 19, otherwise the lookup throws before any hint is sent.
			if (map[north+1][west].passable == PASSABLE)
			{
				send("Hit n to go north");
			}
			if (map[north-1][west].passable == PASSABLE)
			{
				send("Hit s to go South");
			}
			if (map[north][west+1].passable == PASSABLE)
			{
				send("Hit w to go West");
			}
			if (map[north][west-1].passable == PASSABLE)
			{
				send("Hit e to go East");
			}
	}
	/**
	 * Wait for an incoming whisper response
	 * @return input text
	 */
	protected String waitForResponse() throws InterruptedException
	{
		while (true)
		{
			// wait for matching whisper
			bot.wait(we);
			ChatEvent ev = we.getEvent();

			// The watched user leaving is treated as a quit so the game loop ends.
			if (ev.nEventId == ChatEvent.LEAVE)
			{
				// did user log off?
				return "quit";
			}
			// Channel text counts as input only while the bot sits in "java 101", matching where
			// send speaks.
			if (ev.nEventId == ChatEvent.TALK && bot.getProperty( "chat.currentchannel").equalsIgnoreCase( "java 101"))
			{
				// chanel text
				return ev.szEventText;
			}
			if (ev.nEventId == ChatEvent.WHISPER)
			{
				// user whisper
				return ev.szEventText;
			}
		}
	}

	/**
	 * Wait event catching summoning user's speech
	 */
	protected class UserWaitEvent extends WaitEvent
	{
		/** Create wait object */
		public UserWaitEvent()
		{
			// create wait event
		}
		/**
		 * Test for matching event
		 * @param ce chat event
		 * @return true if matching event has arrived
		 */
		public boolean doneWaiting(ChatEvent ce)
		{
			// Only events whose speaker matches the summoner, ignoring case, wake the game.
			if (ce.szSpeaker.equalsIgnoreCase(user))
			{
				// got summoning user's whisper
				return true;
			}
			return false;
		}
	}

}
