/*
 * Runs a pattern-triggered auto-reply loop: each incoming emote, talk or whisper is lowercased and
 * tested against up to 50 slots, each holding a boolean word pattern and a reply, and the reply of
 * the first slot that fires is sent. Patterns are compiled by an operator-precedence parser into a
 * tree of Operator nodes whose leaves are word searches. Two rate limits apply: each slot caps its
 * own replies, and converse caps total replies and then goes silent until the chat quiets down.
 * Slots are edited through the current slot, so setDelay, setReply, setString and stats need
 * selectIndex to have run first (converse selects slot 0).
 */
import java.util.Stack;
import java.util.StringTokenizer;

public class Tparser extends Conversation
{
    /**
     * Checked only when a wait returns, so shutdown takes effect after the next matching message.
     */
    boolean done = false;
    StringMatchParser smp = new StringMatchParser();
    StringMatchParser.StringMatchTest tester;
    int index = 0;
    /**
     * Reply slots, created lazily by selectIndex; the wait event scans them from index 0 up, so a
     * lower slot wins when several match.
     */
    StringTest[] tests = new StringTest[50];

    public Tparser(WaitBot b)
    {
	super(b);
    }

    public void converse()
        throws InterruptedException
    {
	// Sixteen replies in one window trip the limiter; maxIdle and idle are seconds, compared
	// against millisecond gaps.
	int maxSent = 15;
	int maxIdle = 300;
	int idle = maxIdle;
	int limiter = 0;
	long lastsent = System.currentTimeMillis();
	int sentThisTime = 0;
	int sentTotal = 0;
	String lastUser = "{none}";
	String lastMessage = "{none}";

	selectIndex(0);
	send("Bot mode ready.");
	
	TestWaitEvent e = new TestWaitEvent(tests);
	while (!done) {
	    bot.wait(e);
	    String s = e.getString();
	    ChatEvent ce = e.getEvent();
	    // Reply only when a slot fired and the message is not a repeat, ignoring case, of the last
	    // handled speaker and text.
	    if (s!=null && 
		(!ce.szSpeaker.equalsIgnoreCase(lastUser) ||
		 !ce.szEventText.equalsIgnoreCase(lastMessage))) {
		long time = System.currentTimeMillis();
		lastUser = ce.szSpeaker;
		lastMessage = ce.szEventText;
		// While limited nothing is sent; each matching message moves lastsent, so silence is
		// measured between matches. E.g. with idle 300, a match 301 s after the previous one lifts
		// the limit and raises idle to 302, but that message itself is still skipped.
		if (limiter != 0) {
		    if ((time - lastsent) > (idle * 1000)) {
			sentThisTime = 0;
			limiter = 0;
			idle += 2;
		    }
		    lastsent = time;
		    continue;
		}

		send(ce, s);
		sentThisTime++;
		sentTotal++;

		// The 16th reply in a window switches to limited mode and restarts the window clock.
		if (sentThisTime > maxSent) {
		    limiter = 1;
		    bot.show("I've been talking too much (" + sentThisTime
			     + " in " + ((time - lastsent) / 1000) + " secs)");
		    lastsent = time;
		}

		// Starts a new window once more than maxIdle seconds separate now from the window start,
		// or when the clock has gone backwards.
		if (((sentThisTime > 0) && (time - lastsent > (maxIdle * 1000))) 
		    || (time < lastsent)) {
		    lastsent = time;
		    sentThisTime = 0;
		} else if (sentThisTime == 0) {
		    if (time - lastsent > idle * 1000) {
			idle = maxIdle;
		    }
		}
	    }
	}
    }

    /**
     * An out-of-range index leaves the current slot unchanged and returns an error string;
     * otherwise returns the slot summary as [index]pattern -> reply.
     */
    public String selectIndex(int index) {
	if (index < 0 || index >= tests.length) {
	    return "Invalid Index";
	}
	this.index = index;
	if (tests[this.index] == null) {
	    tests[this.index] = smp.new StringMatchTest();
	}
	tester = (StringMatchParser.StringMatchTest)tests[this.index];
	return "[" + this.index + "]" + tester.getPattern() + " -> " +
	    tester.getReply();
    }

    public void setDelay(int times, int period)
	throws NicenessException {
	tester.setDelay(times, period);
    }

    public void setReply(String s) {
	tester.setReply(s);
    }

    /**
     * Lowercased because incoming text is lowercased before matching.
     */
    public void setString(String s)
	throws ParseException {
	tester.setPattern(s.toLowerCase());
    }

    public void shutdown() {
	done = true;
    }

    public String stats(){
	return "[" + index + "]" + tester.stats();
    }

    /**
     * Base slot type: echoes its input, so a bare StringTest would fire on every message.
     */
    protected static class StringTest
    {
	public String getResponse(String s)
	    throws NicenessException
	{
	    return s;
	}

    }

    protected static class ParseException
	extends Exception
    {
	public ParseException()
	{
	    super();
	}
	public ParseException(String s)
	{
	    super(s);
	}
    }

    protected static class NicenessException
	extends Exception
    {
	public NicenessException()
	{
	    super();
	}
	public NicenessException(String s)
	{
	    super(s);
	}
    }

    protected static class StringMatchParser
    {
        public class StringMatchTest
            extends StringTest
        {
	    private String pattern;
	    private Operator op = null;
	    private int times = 5;
	    private int mintime = 30;
	    /**
	     * Defaults allow 5 replies, with 300 s of quiet (5 × 30 × 2) needed to reset the count.
	     */
	    private int period = times * mintime * 2;
	    private long lasttime = System.currentTimeMillis();
	    private int count = 0;
	    private int totalcount = 0;
	    private String reply;

	    public String getPattern() {
		return pattern;
	    }

	    public String getReply() {
		return reply;
	    }

            /**
             * Fires only if the compiled pattern matches. count resets once more than period
             * seconds pass since the last reply, so it measures quiet time, not a fixed window:
             * with times 5 and period 300, a sixth match within 300 s of the fifth reply throws
             * instead of returning.
             */
            public String getResponse(String s)
		throws NicenessException
            {
		String s2;

		if ((op != null) && (op.compute(s))) {
		    long time = System.currentTimeMillis();
		    if ((time < lasttime) ||
			(time > (lasttime + (1000 * period)))) {
			count = 0;
		    }
		    if (count < times) {
			totalcount++;
			count++;
			s2 = reply;
			lasttime = time;
		    } else {
			throw new NicenessException("Exceeded Response Count");
		    }
		} else {
		    s2 = null;
		}
                return s2;
            }
	    
	    /**
	     * More than 10 times is rejected with nothing changed. Otherwise times and period are
	     * stored first; if period/times (integer division) is under mintime, period is raised to
	     * times × mintime and the call still throws, leaving count as it was. E.g. (4, 119): 119/4
	     * = 29 < 30, so period becomes 120. A times of 0 makes the division throw
	     * ArithmeticException.
	     */
	    public void setDelay(int times, int period)
		throws NicenessException
	    {
		if (times > 10) {
		    throw new NicenessException("That's too many times.");
		} else {
		    this.times = times;
		    this.period = period;
		}
		if ((period / times) < mintime) {
		    this.period = times * mintime;
		    throw new NicenessException("That'd be rude.");
		}
		count = 0;
		lasttime = System.currentTimeMillis();
	    }

	    public void setPattern(String s)
		throws ParseException
	    {
		this.op = buildMatcher(s);
		this.pattern = s;
	    }

	    /**
	     * Each filter that alters the reply adds 30 s to mintime, so the 19 filters give 30 to 600
	     * s; period is then raised to keep at least mintime per reply. E.g. three altering filters
	     * give mintime 120, and with times 5 a 300 s period becomes 600.
	     */
	    public void setReply(String s)
	    {
		mintime = 30;

		for (int i=0; i<mfilters.length; i++) {
		    // Reference comparison: a filter counts only if it returns a different String object.
		    if (mfilters[i].filter(new ChatEvent(ChatEvent.NOID, s), s) != s) {
			mintime += 30;
		    }
		}

		if ((period / times) < mintime) {
		    period = mintime * times;
		}
		
		reply = s;
		count = 0;
		lasttime = System.currentTimeMillis();
		totalcount = 0;
	    }

	    public String stats() {
		return String.valueOf(count) + " of " + times + " in " + 
		     period + " secs (" + totalcount + " total, mintime=" +
		     mintime + ")";
	    }
        }

	/**
	 * Lower priority numbers bind tighter; build rejects a missing left or right operand with a
	 * ParseException naming the operator.
	 */
	protected abstract class OperatorParser
	{
	    public OperatorParser()
	    {
		
	    }

	    public Operator build(Operator op1, Operator op2)
		throws ParseException
	    {
		if (op1 == null) {
		    throw new ParseException("Value 1 invalid before " +
					     "operator " + getName());
		} else if (op2 == null) {
		    throw new ParseException("Value 2 invalid after " +
					     "operator " + getName());
		}

		return buildOp(op1, op2);
	    }

	    protected abstract Operator buildOp(Operator op1, Operator op2);

	    public String getName()
	    {
		return "";
	    }

	    public int getPriority()
	    {
		return 0;
	    }

	    /**
	     * Reduces every stacked operator whose priority number is not greater than this one's,
	     * feeding each result in as the new right operand, then pushes the current operand with
	     * this operator. Equal priorities reduce, so a & b & c groups as (a & b) & c. Returns null
	     * so the next word starts a fresh operand.
	     */
	    public Operator handle(Stack stack, Operator op)
		throws ParseException
	    {
		OpStack o;
		if (stack.empty()) {
		    o = null;
		} else {
		    o = (OpStack)stack.lastElement();
		}
		while ((o != null) && (!stackOn(o.op))) {
		    stack.pop();
		    if (debug) {
			System.out.println("\tComputing " + o.value + 
					   " " + o.op.getName() + " " + op);
		    }
		    
		    op = o.op.build(o.value, op);

		    if (stack.empty()) {
			o = null;
		    } else {
			o = (OpStack)stack.lastElement();
		    }
		} 
		if (debug) {
		    System.out.println("\tStacking " + op + " " + getName());
		}
		stack.push(new OpStack(op, this));
		return null;
	    }

	    public boolean matches(String s)
	    {
		return s.equals(getName());
	    }

	    public boolean stackOn(OperatorParser op)
	    {
		return op.getPriority() > getPriority();
	    }
	}

	protected abstract class UnaryOperatorParser
	    extends OperatorParser
	{
	    public UnaryOperatorParser()
	    {
		super();
	    }

	    /**
	     * Unary operators take only the right operand; anything before them is an error, so a ! b
	     * fails with Value before unary operator !.
	     */
	    public Operator build(Operator op1, Operator op2)
		throws ParseException
	    {
		if (op1 != null) {
		    throw new ParseException("Value before unary operator " + getName());
		} else if (op2 == null) {
		    throw new ParseException("Value invalid after unary operator " + getName());
		}

		return buildOp(op2);
	    }

	    protected abstract Operator buildOp(Operator op);

	    protected Operator buildOp(Operator op1, Operator op2)
	    {
		return buildOp(op2);
	    }

	    // assume that unary operators are all nestable
	    public boolean stackOn(OperatorParser op)
	    {
		return true;
	    }
	}
	
	/**
	 * Uses only op2, the operand to its right.
	 */
	protected abstract class UnaryOperator
	    extends Operator
	{
	    protected UnaryOperator(Operator op)
	    {
		super(null, op);
	    }

	    public boolean compute(String s)
	    {
		return compute(op2.compute(s));
	    }
	    
	    public boolean compute(boolean b)
	    {
		return false;
	    }
	}

	/**
	 * Tree node: evaluates both children on the same text and combines the two results, so both
	 * sides always run.
	 */
	protected abstract static class Operator
	{
	    protected Operator op1 = null;
	    protected Operator op2 = null;

	    public Operator(Operator op1, Operator op2)
	    {
		this.op1 = op1;
		this.op2 = op2;
	    }
		
	    public boolean compute(String s)
	    {
		return compute(op1.compute(s),
			       op2.compute(s));
	    }
	    
	    public boolean compute(boolean b1, boolean b2)
	    {
		return false;
	    }

	}

	private static class OpStack
	{
	    public Operator value = null;
	    public OperatorParser op = null;

	    public OpStack()
	    {
	    }

	    public OpStack(Operator o, OperatorParser p)
	    {
		value = o;
		op = p;
	    }
	}

	/**
	 * Pushed with whatever operand preceded it; since unary build requires that to be null, a word
	 * directly before ( is an error, and its build just returns the enclosed expression. Its
	 * stackOn keeps it from reducing anything.
	 */
	protected class OpenParenthesisParser
	    extends UnaryOperatorParser
	{
	    protected OpenParenthesisParser()
	    {
		super();
	    }

	    protected Operator buildOp(Operator value)
	    {
		return value;
	    }

	    public boolean compute(boolean b1)
	    {
		return b1;
	    }

	    public String getName()
	    {
		return "(";
	    }

	    public int getPriority()
	    {
		return PRIORITY_PARANTHESIS;
	    }

	    public boolean stackOn(OperatorParser op)
	    {
		return true;
	    }
	}

	protected class CloseParenthesisParser
	    extends OperatorParser
	{
	    protected CloseParenthesisParser()
	    {
		super();
	    }

	    protected Operator buildOp(Operator op1, Operator op2)
	    {
		System.out.println("This function cannot be called.");
		return null;
	    }
	    
	    public String getMate()
	    {
		return "(";
	    }

	    public String getName()
	    {
		return ")";
	    }

	    /**
	     * Reduces down to the nearest (, then builds through it to yield the grouped expression as
	     * the new operand. A ) with no ( below raises No ( before ).
	     */
	    public Operator handle(Stack stack, Operator passup)
		throws ParseException
	    {
		if (stack.empty()) {
		    throw new ParseException("No " + getMate() + " before " +
					     getName());
		}

		OpStack o = (OpStack)stack.lastElement();

		while (!o.op.matches(getMate())) {
		    stack.pop();

		    if (debug) {
			System.out.println("\tComputing " + o.value + 
					   " " + o.op.getName() + " " + 
					   passup);
		    }
		    
		    passup = o.op.build(o.value, passup);

		    if (stack.empty()) {
			throw new ParseException("No " + getMate() + " before "
						 + getName());
		    } else {
			o = (OpStack)stack.lastElement();
		    }
		}
		stack.pop();

		Operator op = o.op.build(o.value, passup);
		if (debug) {
		    System.out.println("\tParan = " + op);
		}
		return op;
	    }
	}

	protected class DoneParser
	    extends OperatorParser
	{
	    protected DoneParser()
	    {
		super();
	    }

	    protected Operator buildOp(Operator op1, Operator op2)
	    {
		System.out.println("This function cannot be called.");
		return null;
	    }
	    /**
	     * Runs at end of input and reduces the whole stack, so an unmatched ( just yields its
	     * contents; a missing operand throws from build.
	     */
	    public Operator handle(Stack stack, Operator op)
		throws ParseException
	    {
		OpStack o;
		while (!stack.empty()) {
		    o = (OpStack)stack.pop();

		    if (debug) {
			System.out.println("\tComputing " + o.value + 
					   " " + o.op.getName() + " " + op);
		    }
		    
		    op = o.op.build(o.value, op);
		}
		return op;
	    }
	}

	protected class AndOpParser
	    extends OperatorParser
	{
	    protected AndOpParser()
	    {
		super();
	    }

	    public Operator buildOp(Operator op1, Operator op2)
	    {
		return new Operator(op1, op2)
		    {
			public boolean compute(boolean b1, boolean b2)
			{
			    return b1 & b2;
			}
		    };
	    }

	    public String getName()
	    {
		return "&";
	    }

	    public int getPriority()
	    {
		return PRIORITY_AND;
	    }
	}

	protected class OrOpParser 
	    extends OperatorParser
	{
	    protected OrOpParser()
	    {
		super();
	    }

	    public Operator buildOp(Operator op1, Operator op2)
	    {
		return new Operator(op1, op2)
		    {
			public boolean compute(boolean b1, boolean b2)
			{
			    return b1 | b2;
			}
		    };
	    }

	    public String getName()
	    {
		return "|";
	    }

	    public int getPriority()
	    {
		return PRIORITY_OR;
	    }

	}

	protected class NotOpParser
	    extends UnaryOperatorParser
	{
	    protected NotOpParser()
	    {
		super();
	    }

	    public Operator buildOp(Operator value)
	    {
		return new UnaryOperator(value)
		    {
			public boolean compute(boolean b1)
			{
			    return !b1;
			}
		    };
	    }

	    public String getName()
	    {
		return "!";
	    }

	    public int getPriority()
	    {
		return PRIORITY_NOT;
	    }
	}

	/**
	 * Lower numbers bind tighter: a | b & c parses as a | (b & c), and ! applies before either.
	 * Parentheses use 9 so no arriving operator reduces past them.
	 */
	private static final int PRIORITY_OR = 2;
	private static final int PRIORITY_AND = 1;
	private static final int PRIORITY_NOT = 0;

	private static final int PRIORITY_PARANTHESIS = 9;

	private boolean debug = false;

	/**
	 * Their names form the tokenizer's delimiter set.
	 */
	private OperatorParser[] operators = new OperatorParser[] {
            new AndOpParser(),
	    new OrOpParser(),
            new NotOpParser(),
            new OpenParenthesisParser(),
            new CloseParenthesisParser()
	};
	private String tokens;

        protected class FindWord
            extends Operator
        {
            private String word;
	    private boolean start;
	    private boolean end;

	    public FindWord(String s, boolean start, boolean end)
            {
                super(null, null);
                word = s;
		this.start = start;
		this.end = end;
            }

	    public boolean compute(String s)
            {
                return contains(s, word, start, end);
            }

	    private boolean contains(String input, String search)
	    {
		return contains(input, search, false, false);
	    }

	    /**
	     * Tests every occurrence, stepping one character past each hit, until one passes; a
	     * boundary side passes when the neighbouring character is absent or not a letter or digit.
	     * E.g. searching cat in concat cat!, the hit at 3 fails the start check and the hit at 7
	     * passes.
	     */
	    private boolean contains(String input, String search, 
				     boolean start, boolean end)
	    {
		boolean result = false;
		int pos = input.indexOf(search);
		boolean testend;
		boolean teststart;

		while ((pos != -1) && (!result)) {
		    testend = true;
		    teststart = true;
		    if (end &&
			((pos + search.length()) < input.length()) && 
			(Character.isLetterOrDigit(input.charAt(pos + 
								search.length()))))
		    {
			testend = false;
		    }

		    if (start && (pos > 0) && (Character.isLetterOrDigit(input.charAt(pos - 1)))) {
			teststart = false;
		    }
		    result = testend && teststart;
		    pos = input.indexOf(search, pos + 1);
		}

		return result;
	    }

	    private boolean containsWord(String input, String search)
	    {
		return contains(input, search, true, true);
	    }

        }

	/**
	 * Used only by setReply to price a reply: each filter that alters it lengthens mintime.
	 */
	MessageTextFilter[] mfilters = new MessageTextFilter[] {
	    new RepeatedCharacterMessageFilter(4),
	    new RepeatedCharacterMessageFilter(8),
	    new RepeatedCharacterMessageFilter(16),
	    new RepeatedCharacterMessageFilter(24),
	    new TooManyCapsMessageFilter(20, 3),
	    new TooManyCapsMessageFilter(40, 3),
	    new TooManyCapsMessageFilter(60, 3),
	    new TooManyCapsMessageFilter(50, 10),
	    new AllCapsMessageFilter(1),
	    new AllCapsMessageFilter(2),
	    new AllCapsMessageFilter(10),
	    new TooLongMessageFilter(25),
	    new TooLongMessageFilter(50),
	    new TooLongMessageFilter(75),
	    new TooLongMessageFilter(100),
	    new TooLongMessageFilter(150),
	    new TooLongMessageFilter(200),
	    new TooLongMessageFilter(250),
	    new TooLongMessageFilter(300)
	};

	/**
	 * Field initializers run first, so the operators exist when their names are joined into the
	 * delimiter string.
	 */
	public StringMatchParser()
	{
	    StringBuffer buf = new StringBuffer();
	    for (int i=0; i<operators.length; i++) {
		buf.append(operators[i].getName());
	    }
	    tokens = buf.toString();
	}

        /**
         * Words and operators are read left to right; each word becomes the current operand and
         * each operator consumes it through handle.
         */
        protected Operator buildMatcher(String pattern)
	    throws ParseException
        {
            Operator match = null;

	    if (pattern == null) {
		throw new ParseException("No pattern");
	    }

	    if (operators == null) {
		throw new ParseException("No defined operators");
	    }

	    Stack opstack = new Stack();
	    
	    StringTokenizer tok = new StringTokenizer(pattern, tokens, true);
	    String str;
	    boolean found;
	    while (tok.hasMoreTokens()) {
		// Spaces around an operator belong to no word.
		str = tok.nextToken().trim();
		if (str.length() == 0)
		    continue;
		found = false;
		for (int j=0; j<operators.length; j++) {
		    if (operators[j].matches(str)) {
			match = operators[j].handle(opstack, match);
			found = true;
			break;
		    }
		}

		if (!found) {
		    boolean teststart = true;
		    boolean testend = true;
		    // A leading or trailing * drops the word-boundary check on that side, so *cat matches
		    // bobcat while cat does not.
		    if (str.length() > 0 && str.charAt(0) == '*') {
			str = str.substring(1);
			teststart = false;
		    }

		    if (str.length() > 0 && str.charAt(str.length() - 1) == '*') {
			str = str.substring(0, str.length() - 1);
			testend = false;
		    }
		    
		    match = new FindWord(str, teststart, testend);

		    if (debug) {
			System.out.println("\tContains " + str + "=" + match);
		    }
		}
	    }

	    // An empty pattern returns null, which getResponse treats as never matching.
	    return (new DoneParser()).handle(opstack, match);
        }
    }

    /**
     * Called for each incoming event while registered; records which slot fired and its reply.
     */
    protected static class TestWaitEvent
        extends WaitEvent
    {
        StringTest[] waits;
        int waitValue = -1;
	String waitString = null;

        public TestWaitEvent(StringTest[] s)
        {
	    waits = s;
	}
        
        public boolean doneWaiting(ChatEvent e)
        {
	    if ((e.nEventId == ChatEvent.EMOTE) || 
		(e.nEventId == ChatEvent.TALK) || 
		(e.nEventId == ChatEvent.WHISPER)) {
		// Lowercased to match patterns stored by setString.
		String s = e.szEventText.toLowerCase();
		try {
		    for (int i=0; i<waits.length; i++) {
			// Reset per slot so a scan with no match leaves null. A slot over its limit throws,
			// which ends the scan, so later slots are not tried for that message.
			waitString = null;
			if (waits[i] != null) {
			    waitString = waits[i].getResponse(s);
			}
			if (waitString != null) {
			    waitValue = i;
			    return true;
			} 
		    }
		    return false;
		} catch (NicenessException ex) {
		    return false;
		}
	    } else {
		return false;
	    }
	}
	
	public String getString()
	{
	    return waitString;
	}

        public int getValue()
        {
	    return waitValue;
	}

    }
}
