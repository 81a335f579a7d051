/*
 * Interprets compiled script files. load reads a binary .sc stream into a Script's per-line
 * command codes and string and integer argument arrays, and caches the result by file name.
 * register adds a script to the shared scripts list and runs its first step; after that, tick
 * steps every registered script once per call. step returns early while a wait, a dialog, an
 * effect, a view change, a resource load, a sprite move or a camera pan is pending; otherwise it
 * runs one command through a large switch and advances pc. Globals, flags, handlers and UI state
 * live in GameState and are shared with the rest of the game, and a ScriptRunner must be
 * constructed before register is called, because register steps through the static instance.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
 * Every registered script shares this runner's waiting state (target sprite, pending resource,
 * pending effect and value stack), since all of them are stepped by the instance most recently
 * constructed.
 */
public final class ScriptRunner implements ScriptCommands{
    /**
     * Makes sure every name in SystemVarNames and ConstVarNames has a global Variable. A new one
     * with value 0 is created only when Toast.findGlobal returns null, so values already set
     * survive repeated calls, such as the call made by each new ScriptRunner.
     */
    public static void registerDefaults() {
        for (int i = 0; i < SystemVarNames.names.length; i++) {
             if (Toast.findGlobal(SystemVarNames.names[i]) == null) {
                GameState.globals.put(SystemVarNames.names[i], new Variable(SystemVarNames.names[i], 0));
            }
        }

        for ( int i = 0; i < ConstVarNames.names.length; i++) {
             if (Toast.findGlobal(ConstVarNames.names[i]) == null) {
                GameState.globals.put(ConstVarNames.names[i], new Variable(ConstVarNames.names[i], 0));
            }
        }
    }
 
    /**
     * Integer stack shared by all scripts on this runner: command 61 pushes values, 62 pops one
     * into a new local, and 63 pops a return line, so pushes and pops must pair up across those
     * commands.
     */
    private Stack valueStack;
    /**
     * Sprite last looked up by a sprite command (5, 6, 7, 8, 28, 46). step holds non-direct
     * scripts while this sprite still has a nonzero dx or dy or reports isMoving.
     */
    private Sprite target;
    /**
     * Set by commands 38 and 59 when their flag argument is nonzero, and cleared by step once
     * isReady returns true.
     */
    private SpriteSheet pendingResource;//赋予并行脚本等待完成该精灵表资源的加载
    /**
     * Set by command 51 through Toast.findEffect; step keeps returning while the effect's busy
     * flag is true, then clears this field.
     */
    private Effect pendingEffect;//保存并行脚本等待完成的某个特效
    private GameMain screen;    
    /**
     * Written by every constructor call; register reaches step through it, so register throws
     * NullPointerException if no runner has been built yet.
     */
    private static ScriptRunner instance;
    
    /**
     * Scripts currently registered; tick steps them in order, and step removes a script from here
     * once it finds the script no longer running.
     */
    public static Vector scripts = new Vector();
    /**
     * Id from the latest command 20; command 20 compares it with 3 to decide whether
     * GameMain.instance.select(0) is called.
     */
    private static int activeTask = -1;
    
    /**
     * Creates the value stack, keeps the GameMain used for scene, map, view, menu and sound
     * access, seeds the default globals and becomes the static instance used by register.
     */
    public ScriptRunner(GameMain mgr) {
         valueStack = new Stack();
        screen = mgr;
        registerDefaults();
        ScriptRunner.instance = this;
    }
    
    // ------------------------------------------------------------------------
    // 函数列表
    // ------------------------------------------------------------------------
    
    private static void removeHandlers(Script script) {
        // Walks GameState.handlers by index; for a handler whose key equals the script's first
        // string argument it calls fire first and then removes it from the list. Used by command
        // 74.
        final String name = script.strArg(0);
        Handler h;
        for (int i = 0; i < GameState.handlers.size(); i++) {
            h = (Handler) GameState.handlers.elementAt(i);
            if (name.equals( h.key)) {
                h.fire();
                GameState.handlers.removeElementAt(i);
                i--;
            }
        }
    }
    private void openMenu(Script script) {
        final int mode = script.intArg(0);
        // The size comes from the current line's integer array, so ids has one slot fewer than the
        // integer arguments, skipping the mode value at index 0.
        int[] ids = new int[script.argInts[script.pc].length-1];
        for (int i=0; i<ids.length; i++) {
            ids[i] = script.intArg(i+1);
        }
        // A fresh Menu replaces any earlier screen.menu before showScreen is called with -1 and
        // the flags false, true, false.
        screen.menu = new Menu(screen);
        screen.showScreen(screen.menu, -1, false, true, false);
    }
    
    /**
     * Evaluates a postfix expression held in the command's string arguments and assigns the result
     * to the target named by arg[0]. Operands are pushed as strings, and an operator pops two and
     * pushes the result back. For arguments x, 8, 2, -, 3, * the stack becomes 8,2 then 6, then
     * 6,3 then 18, so 18 is handed to the Assigner. Division is integer division, and a zero
     * divisor throws ArithmeticException.
     */
    private static void calc(Script script, String[] arg) {
        Stack s = new Stack();

        // The destination is resolved before evaluation, but the assignment happens only after the
        // whole expression has been reduced.
        final Assigner r = Toast.findAssigner(script, arg[0]);

        for (int i=1; i<arg.length; i++) {

            final String str = arg[i];
            final boolean isOperator = str.equals("+")
                    || str.equals("-") || str.equals("*") || str.equals("/");

            if (isOperator) {
                // The top of the stack is the right operand, the subtrahend or divisor, and the
                // one below it the left; 8 2 - yields 6, not -6.
                final int right = resolveValue(script, (String) s.pop() );
                final int left = resolveValue(script, (String) s.pop() );

                final int result = ( str.equals("+")
                    ? left+right
                    : str.equals("-")
                    ? left-right
                    : str.equals("*")
                    ? left*right
                    : left/right
                    );

                // Results go back as decimal strings so that resolveValue can parse them again
                // when a later operator pops them.
                s.push(String.valueOf(result));
            } else {
                s.push(str);
            }
        }

        // Whatever is left on top is the answer; with a single operand argument this is just that
        // operand's value.
        r.assign(resolveValue(script, (String) s.pop()));
    }
    
    
    /**
     * Turns a token into an int. A leading digit, or a minus before a digit, means a decimal
     * literal parsed with parseInt.
     * Otherwise the name is tried as a script variable through Toast.findVar, then as a label
     * through Toast.findLabel. When neither exists the result is 0, and a message is printed in
     * debug mode.
     */
    private static int resolveValue(Script script, String str) {
        if (Character.isDigit(str.charAt(0))
                || str.length() > 1 && str.charAt(0) == '-' && Character.isDigit(str.charAt(1))) {
            return Integer.parseInt(str);
        } else {
            Variable var;
            if ((var = Toast.findVar(script, str)) != null) {
                return var.value();
            } else {
                ScriptLabel sl;
                if ((sl = Toast.findLabel(str)) != null) {
                    return sl.value;
                } else {
                    if (Debug.enabled) System.out.println("get null of calc var");
                    return 0;
                }
            }
        }
    }
    /**
     * Spawns a sprite for command 24 through Toast.spawn. Integer arguments are read as dir 0, x
     * 1, y 2, behaviour 3, mask 4, onCommand 5, speed 6 and loop 7, and the path is string
     * argument 0.
     */
    private void addSprite(Script s) {
    	  int dir = s.intArg(0);
          int behaviour = s.intArg(3);
          int xTo = s.intArg(1);
          int yTo = s.intArg(2);
          int mask = s.intArg(4);

          int x,y;
          // Either coordinate equal to -1 asks for a random free cell: positions are drawn again
          // until map.collision at [y][x] is 0. The modulus is taken against half the columns and
          // half the rows, for example 20 and 15 on a 40 by 30 map.
          if (xTo == -1 || yTo == -1) {
              // 随机选取一个可通行的位置
              do {
                  x = ImageUtil.nextRandom() % (screen.scene.map.cols >> 1);
                  y = ImageUtil.nextRandom() % (screen.scene.map.rows >> 1);
              } while (screen.scene.map.collision[y][x] != 0);

              if (Debug.enabled) System.out.println("x="+x+" y="+y);
          } else {
              x = xTo;
              y = yTo;
          }

          final String path = s.strArg(0);
          final boolean onCommand = s.intArg(5) != 0;
          final int speed = s.intArg(6);
          final boolean loop = s.intArg(7) != 0;
          Toast.spawn(screen.scene.map, x, y, behaviour, mask, dir, onCommand, path, speed, loop);

          if (Debug.enabled) System.out.println(path);
    }
    /**
     * Holds a script on this command until an acceptable key arrives. Accepting a key stores
     * keyCode in the global named SystemVarNames.names[0], clears keyWait and zeroes keyCode, so
     * the same press is not read twice. Rejecting it decrements pc, which cancels the pc++ at the
     * end of step, so the command runs again on the next step.
     */
    private static void scanKey(Script script) {
        int argc =script.argInts[script.pc].length;

        GameState.keyWait = true;
        // With no integer arguments any nonzero keyCode is accepted. Otherwise keyCode must equal
        // one of the listed codes; for example, arguments 5 and 8 accept only those two codes and
        // keep waiting on any other.
        if (argc == 0) {
            if (GameState.keyCode != 0) {
                final int value = GameState.keyCode;
                Variable var;
                if ((var = Toast.findVar(script, SystemVarNames.names[0])) == null) {
                    var = new Variable( SystemVarNames.names[0], value);
                } else {
                    var.setValue(value);
                }
                // The variable is put into globals whether it was found or newly created, so a new
                // one becomes visible to later lookups by name.
                GameState.globals.put( SystemVarNames.names[0], var);
                GameState.keyWait = false;
                GameState.keyCode = 0;
            } else {
                script.pc--;
            }
        } else {
            // All integer arguments are candidate key codes; a single match anywhere in the list
            // is enough.
            final int[] keys = new int[argc];
            for (int i=0; i<keys.length; i++) {
                keys[i] = script.intArg(i);
            }

            boolean match = false;
            for (int i=0; i<keys.length; i++) {
                if (GameState.keyCode == keys[i]) match = true;
            }

            if (!match) {
                script.pc--;
            } else {
                final int value = GameState.keyCode;
                Variable var;
                if ((var = Toast.findVar(script, SystemVarNames.names[0])) == null) {
                    var = new Variable( SystemVarNames.names[0], value);
                } else {
                    var.setValue(value);
                }
                GameState.globals.put( SystemVarNames.names[0], var);
                GameState.keyWait = false;
                GameState.keyCode = 0;
            }
        }

        
        if (Debug.enabled) System.out.println("scan key=" + GameState.keyCode);
    }
    /**
     * Handles command 9. It reads the text and the x, y position and copies x into
     * GameState.lastKey. The text goes to Toast.addText unchanged when its first character is one
     * of CharTable.prefixes; otherwise a 'D' is prepended.
     */
    private static void drawText(Script script) {
    	   final String text = script.strArg(0);
           final int x = script.intArg(0);
           final int y = script.intArg(1);
           GameState.lastKey = x;
           boolean done = false;
           for (int k=0; k<CharTable.prefixes.length; k++) {
               if (text.charAt(0) == CharTable.prefixes[k]) {
                   done = true;
                   break;
               }
           }
           Toast.addText(script, x, y,
                   done
                   ? text
                   : ('D' + text)
           );
    }

    /**
     * Handles command 15. The first string is the message key, and the remaining strings become
     * GameState.choiceItems. The message width is three quarters of the screen less two margins: a
     * 240 wide screen with margin 4 gives 180 - 8 = 172. Setting choiceOpen makes step hold every
     * non-direct script until command 16 clears it.
     */
    private static void showText(Script script) {
    	   final String text = script.strArg(0);
           final String items[] = new String[script.argStrs[script.pc].length-1];
           for (int i=0; i<items.length; i++) {
               items[i] = script.strArg(i+1);
           }

           String key = text;
           // The same first-character test as drawText with the flag inverted: done stays true
           // only when no prefix matched, and then 'D' is prepended.
           boolean done = true;
           for (int k=0; k<CharTable.prefixes.length; k++) {
               if (key.charAt(0) == CharTable.prefixes[k]) {
                   done = false;
                   break;
               }
           }
           if (done) {
               key = 'D' + key;
           }

           Toast.showMessage(script, key,
                   ((GameState.screenWidth>>2)*3) - (GameMain.margin<<1));

           GameState.choiceItems = items;
           GameState.choiceOpen = true;
    }

    
        
    
    // ------------------------------------------------------------------------
    // 脚本加载
    // ------------------------------------------------------------------------

    // 脚本缓存表
    private static Hashtable cache = new Hashtable();
    
    /**
     * Starts a script once; a script already in the list is only reported in debug mode. The
     * script is marked running, init is called, the script is appended, and its first step runs at
     * once. For an instant script, that first step also runs the following commands up to a pause
     * or a gate. GameState.busy becomes true only if that first step already stopped the script.
     */
    public static void register(Script s) {
        if (scripts.contains(s) == false ) {
            s.running = true;
            s.init();
            scripts.addElement(s);
            instance.step(s);
            GameState.busy = !s.running;
        } else {
            if (Debug.enabled) System.out.println("script have been reg-ed already");
        }
    }
    
    /**
     * Drops every cached Script, so the next load of each name reads its stream again and builds a
     * new object.
     */
    public static void clearCache() {
        cache.clear();
    }
    
    /**
     * Returns the Script for a file name, adding .sc when it is missing. A cached name returns the
     * same Script object, so target and runNow only take effect on the first read. The stream
     * holds a short line count, then the commands with their arguments, then variable definitions,
     * globals and locals, each group led by a short count. On IOException the partly filled script
     * is returned and is not cached.
     */
    public static Script load(String name ,  Sprite target, boolean runNow) {
        Script script = null;
        if (!name.endsWith(".sc")){
        	name=name+".sc";
        	System.out.println("sc = "+name);
			}


        // The key is the name after the suffix was added, so "intro" and "intro.sc" share one
        // entry.
        if (cache.containsKey(name)) {
            script = (Script) cache.get(name);
        } else {

            try {
            	 script = new Script(target);

                // runNow becomes instant, which makes step chain the following commands in the
                // same call.
                script.instant = runNow;

                if (Debug.enabled) System.out.println(name);
                final DataInputStream dis = ImageUtil.openStream(name);

                // The line count sizes all three per-line arrays, so cmds, argInts and argStrs are
                // indexed by the same pc.
                final int lineCount = dis.readShort();

                script.lineCount = lineCount;
                script.cmds = new short[lineCount];
                script.argInts = new int[lineCount][];
                script.argStrs = new String[lineCount][];

               
                for (int i=0; i<lineCount; i++) {                    
                    final short cmd = dis.readShort();  
                    if (Debug.enabled) System.out.println("line=" + i +" "+ScriptCommands.names[cmd]);
                    script.cmds[i] = cmd;

                    // A -1 in strCounts or intCounts marks a variable-length command whose count
                    // follows as an int. The string count is read before the integer count, and
                    // readArgs likewise reads strings before ints, matching the stream order.
                    int strCount =  ScriptCommands.strCounts[cmd] ;
                    int intCount =  ScriptCommands.intCounts[cmd] ;
                    if (Debug.enabled) System.out.println(" cmd var " + strCount + " " + intCount);

                    if (strCount == -1) {
                        strCount = dis.readInt();
                    }
                    script.argStrs[i] = new String[strCount];

                    if (intCount == -1) {
                        intCount = dis.readInt();
                    }
                    script.argInts[i] = new int[intCount];

                    readArgs(script, i, dis);
                }                                   
                // Each definition is a UTF name, a type byte and a short start, keyed by name in
                // varDefs, so a repeated name keeps only the last definition.
                final int varCount = dis.readShort();
                for (int i=0; i<varCount; i++) {
                    final String varName = dis.readUTF();
                    final byte type = dis.readByte();
                    final short start = dis.readShort();
                    script.varDefs.put(varName, new ScriptVarDef(varName, type, start));
                }
                // Globals are written straight into GameState.globals, replacing any existing
                // Variable of the same name with the file's value, and are also kept in the
                // script's vars list.
                final int globalCount = dis.readShort();
                Variable var;
                for (int i=0; i<globalCount; i++) {
                    final String globalName = dis.readUTF();
                    final int value = dis.readInt();
                    var = new Variable( globalName, value);                    
                    GameState.globals.put( globalName, var);
                    script.vars.addElement(var);
                }
                // Locals go only into script.vars. The name is read before the value because Java
                // evaluates constructor arguments left to right.
                final int localCount = dis.readShort();
                for (int i=0; i<localCount; i++) {
                    script.vars.addElement(new Variable(dis.readUTF(), dis.readInt()));
                }

                dis.close();
                // The script is cached only after the whole stream has been read and closed, so a
                // failed read is attempted again on the next call.
                cache.put(name, script);
            } catch (IOException ex) {
                // 读取失败时返回已读取部分的脚本，且不缓存
            }
        }

        return script;
    }
    
    /**
     * Fills the preallocated argument arrays for one line, reading all strings as UTF first and
     * then all ints, in the sizes that load already allocated.
     */
    private static void readArgs(Script script, int line, DataInputStream dis)
            throws IOException {
        for (int i=0; i<script.argStrs[line].length; i++) {
            script.argStrs[line][i] = dis.readUTF();
            if (Debug.enabled) {
                  System.out.print("" +script.argStrs[line][i] + " ");
            }                     
        }
        for (int i=0; i<script.argInts[line].length; i++) {
            script.argInts[line][i] = dis.readInt();
            if (Debug.enabled) {
                  System.out.print("" +script.argInts[line][i] + " ");
            }
        }
        if (Debug.enabled) System.out.println();
    }
    
    // ------------------------------------------------------------------------
    // 脚本运行
    // ------------------------------------------------------------------------
    
    public final void tick() {
        // Each step clears busy again when its script is running and not locked, so busy ends the
        // tick true only when no such script was stepped.
        GameState.busy = true; // 脚本总是试图让游戏处于繁忙状态
        // size() is read on every pass, so scripts appended during a step are reached in this same
        // tick.
        for (int i=0; i<scripts.size(); i++) {
        	final Script s = (Script)scripts.elementAt(i);
        	step(s);
        	// A script that ended leaves the list, and the next one moves into its index.
        	if (i < scripts.size() && scripts.elementAt(i) != s) i--;
        }
    }
    
    private void step(Script s) {
        if (s.running) {
        	
            if (!s.locked) GameState.busy = false;
            // 脚本执行完毕时退出
            if (s.pc >= s.lineCount - 1 ) {
                // A pc at lineCount-1 or beyond counts as finished, so the command stored on the
                // final line is not dispatched. The script leaves the list on its following step
                // through the else branch.
                s.running = false;
                if (Debug.enabled) System.out.println("脚本结束");
                return;
            }

            if (s.waiting) {
                // Each step subtracts 50. A pause of 200 returns on four steps (150, 100, 50, 0)
                // and runs the next command on the fifth, when waitTime reaches -50.
                s.waitTime -= 50;
                if (s.waitTime >= 0) return;
                s.waiting = false;
            }

            // 仅UI处理结束后才执行阻塞脚本指令
            if (!s.direct) {
                // Direct scripts skip this whole block, so after command 49 with a nonzero
                // argument a script keeps running while dialogs, effects, view changes or camera
                // pans are still active.
                if (GameState.inputLocked || GameState.choiceOpen
                        || GameState.dialogOpen) {
                    return;
                }
                if (pendingEffect != null) {
                    if (pendingEffect.busy) return;
                    pendingEffect = null;
                }
                // Any difference between the view rectangle and its last values holds the script,
                // for example right after command 72 changes viewX and until lastViewX equals it
                // again.
                if (screen.viewX != screen.lastViewX ||
                        screen.viewY != screen.lastViewY ||
                        screen.viewW != screen.lastViewW ||
                        screen.viewH != screen.lastViewH) {
                    return;
                }
                if (pendingResource != null) {
                    if (!pendingResource.isReady()) return;
                    pendingResource = null;
                }
                // target is the sprite most recently looked up, so a move from command 8 blocks
                // later commands until dx and dy are zero and isMoving is false.
                if (target != null &&
                        (target.dx != 0 || target.dy != 0 || target.isMoving())) {
                    return;
                }
                // A pending camera pan consumes up to 10 units per axis per step, keeps scrollX
                // between 0 and maxScrollX minus the screen width, and returns without running a
                // command. A focusMoveX of 25 pans on three steps (15, 5, 0 left), and the script
                // resumes on the fourth.
                if (GameState.focusMoveX != 0 || GameState.focusMoveY != 0) {
                    final GameMap map = screen.scene.map;
                    for (int i=0; i<10; i++) {
                        if (GameState.focusMoveX > 0) {
                            GameState.focusMoveX--;
                            if (map.scrollX < map.maxScrollX - GameState.screenWidth) map.scrollX++;
                        } else if (GameState.focusMoveX < 0) {
                            GameState.focusMoveX++;
                            if (map.scrollX > 0) map.scrollX--;
                        }

                        if (GameState.focusMoveY > 0) {
                            GameState.focusMoveY--;
                            if (map.scrollY < map.maxScrollY - GameState.screenHeight) map.scrollY++;
                        } else if (GameState.focusMoveY < 0) {
                            GameState.focusMoveY++;
                            if (map.scrollY > 0) map.scrollY--;
                        }
                    }

                    // The map is marked dirty after scrolling, and cameraMoving is cleared on each
                    // pan step.
                    map.dirty = true;
                    map.cameraMoving = false;
                    return;
                }
            }
            
            // Each case reads its own arguments through strArg and intArg from the arrays stored
            // for this pc.
            final int cmd=s.cmds[s.pc];
            if (Debug.enabled) System.out.println("run. cmd "+s.pc+" "+ScriptCommands.names[cmd]+" "+s.toString());
            
         
            Variable var;
            switch (cmd) {
                case 0: { // 定义并赋值全局变量
                    final String name = s.strArg(0);
                    final int value = s.intArg(0);

                    // findVar may return a script variable; in that case only its value changes
                    // and globals is left untouched, while an unknown name becomes a new global.
                    if ((var = Toast.findVar(s, name)) == null) {
                        var = new Variable( name, value);
                        GameState.globals.put( name, var);
                    } else {
                        var.setValue(value);
                    }

                    if (Debug.enabled) System.out.println("def " + name + " " + value);
                    break;
                }
                case 1: // 如果不等于则跳转（找不到变量时直接跳转）
                        
                    final String name1 = s.strArg(0);
                    final int value1 = s.intArg(0);
                    final int line1 = s.intArg(1);
                    
                    ScriptLabel label;
                    
                    if ((var = Toast.findVar(s, name1)) != null) {
                        if (var.value() != value1) s.pc = line1-1;
                    } else if ((label = Toast.findLabel(name1)) != null) {
                        if ( label.value != value1) s.pc = line1-1;
                    } else {
                        Task task = Toast.findTask(name1);
                        if (task != null) {
                            if (task.state != value1) s.pc = line1-1;
                        } else {
                            s.pc = line1-1;
                        }
                    }
                    
                    break;
                case 2: // 如果小于等于则跳转
                    
                    final String name2 = s.strArg(0);
                    final int value2 = s.intArg(0);
                    final int line2 = s.intArg(1);
                    
                     // Same variable, label and task chain as command 1, with <=; a name matching
                     // none of them always jumps.
                     if ((var = Toast.findVar(s, name2)) != null) {
                        if (var.value() <= value2) s.pc = line2-1;
                    } else if ((label = Toast.findLabel(name2)) != null) {
                        if ( label.value <= value2) s.pc = line2-1;
                    } else {
                        Task task = Toast.findTask(name2);
                        if (task != null) {
                            if (task.state <= value2) s.pc = line2-1;
                        } else {
                            s.pc = line2-1;
                        }
                    }
                    
                    break;
                case 3: // 如果大于等于则跳转
                    
                    final String name3 = s.strArg(0);
                    final int value3 = s.intArg(0);
                    final int line3 = s.intArg(1);
                    
                    if (Debug.enabled) System.out.println("jms "+name3+" "+value3+" "+line3);
                    
                      // Same lookup chain as command 1, with >=; an unknown name always jumps.
                      if ((var = Toast.findVar(s, name3)) != null) {
                        if (Debug.enabled) System.out.println(var.name+"="+var.value()+"?"+value3);
                        if (var.value() >= value3) {
                            s.pc = line3-1;
                            if (Debug.enabled) System.out.println("jump to line "+s.pc);
                        }
                    } else if ((label = Toast.findLabel(name3)) != null) {
                        if ( label.value >= value3) s.pc = line3-1;
                    } else {
                        Task task = Toast.findTask(name3);
                        if (task != null) {
                            if (task.state >= value3) s.pc = line3-1;
                        } else {
                            s.pc = line3-1;
                        }
                    }
                    break;
               case 76: // 如果小于则跳转
                    
                    final String name4 = s.strArg(0);
                    final int value4 = s.intArg(0);
                    final int line4 = s.intArg(1);
                    
                    if (Debug.enabled) System.out.println("jms "+name4+" "+value4+" "+line4);
                    
                    // Same lookup chain with a strict <; an unknown name always jumps.
                    if ((var = Toast.findVar(s, name4)) != null) {
                        if (Debug.enabled) System.out.println(var.name+"="+var.value()+"?"+value4);
                        if (var.value() < value4) {
                            s.pc = line4-1;
                            if (Debug.enabled) System.out.println("jump to line "+s.pc);
                        }
                    } else if ((label = Toast.findLabel(name4)) != null) {
                        if ( label.value < value4) s.pc = line4-1;
                    } else {
                        Task task = Toast.findTask(name4);
                        if (task != null) {
                            if (task.state < value4) s.pc = line4-1;
                        } else {
                            s.pc = line4-1;
                        }
                    }
                    
                    
                    break;
                case 77: // 如果大于则跳转
                    
                    final String name5 = s.strArg(0);
                    final int value5 = s.intArg(0);
                    final int line5 = s.intArg(1);
                    
                    if (Debug.enabled) System.out.println("jms "+name5+" "+value5+" "+line5);
                    
                    // Same lookup chain with a strict >; an unknown name always jumps.
                    if ((var = Toast.findVar(s, name5)) != null) {
                        if (Debug.enabled) System.out.println(var.name+"="+var.value()+"?"+value5);
                        if (var.value() > value5 ) {
                            s.pc = line5-1;
                            if (Debug.enabled) System.out.println("jump to line "+s.pc);
                        }
                    } else if ((label = Toast.findLabel(name5)) != null) {
                        if ( label.value > value5) s.pc = line5-1;
                    } else {
                        Task task = Toast.findTask(name5);
                        if (task != null) {
                            if (task.state > value5) s.pc = line5-1;
                        } else {
                            s.pc = line5-1;
                        }
                    }
                    
                    break;
                case 4: // 处理计算
                    // The whole string argument list is passed; its first entry names the
                    // destination, and the rest is the postfix expression.
                    calc(s,s.argStrs[s.pc]);
                    break;
                case 5: // 设定精灵的位置
                    
                    final int id = s.intArg(0);
                    target = screen.scene.map.sprites.findSprite(id);
                    if (target != null) {
                        if (Debug.enabled) System.out.println("setpos owner=" + target.id);

                        // Script coordinates are offset by half of GameMap.getWidth and getHeight:
                        // x 100 with width 32 puts the sprite at 116. centerOnTarget is then set
                        // on the map.
                        int x = s.intArg(1) + (GameMap.getWidth() >> 1);
                        int y = s.intArg(2) + (GameMap.getHeight() >> 1);
                        target.x = x;
                        target.y = y;           
                        screen.scene.map.centerOnTarget = true;
                        if (Debug.enabled) System.out.println("setpos loc=" + target.x+" "+target.y);
                    }
                    
                    break;
                case 6: // 设定精灵的速度
                    
                       final int id1 = s.intArg(0);
                    target = screen.scene.map.sprites.findSprite(id1);
                    // The velocity is written straight into dx and dy, which also makes this
                    // sprite the one step waits on.
                    target.dx = s.intArg(1);
                    target.dy = s.intArg(2);
                    
                    break;
             
                case 7: // 设定精灵的行为
                    
                    final int id2 = s.intArg(0);
                    target = screen.scene.map.sprites.findSprite(id2);
                    if (target != null) {
                        // setAnim takes the second integer argument; a missing sprite id is
                        // ignored.
                        target.setAnim( s.intArg(1));
                    }
                    
                    break;
                case 8: // 平移精灵
                        
                    final int id3 = s.intArg(0);
                    target = screen.scene.map.sprites.findSprite(id3);
                    
                    if (target != null) {
                        // The destination is turned into a delta from the current position and
                        // stored in dx and dy. A sprite at x 50 with argument 100 and width 32
                        // gets dx 116 - 50 = 66, and step then holds non-direct scripts while dx
                        // or dy is nonzero.
                        int x = s.intArg(1) + (GameMap.getWidth() >> 1);
                        int y = s.intArg(2) + (GameMap.getHeight() >> 1);

                        x -= target.x;
                        y -= target.y;

                        target.dx = x;
                        target.dy = y;

                        if (Debug.enabled) System.out.println("move x=" + x + " y=" + y);
                    }
                    
                    break;
                  case 9:
                    drawText(s);
                    break;
                case 10: // 解锁
                    GameState.inputLocked = false;
                    break;
                  case 11: // 显示对话窗
                    
                
                    final String bkg = s.strArg(0);
                    // An empty first string keeps the current background; otherwise a sheet is
                    // loaded from that path with a leading slash. The text wraps at screen width
                    // less two margins, and dialogOpen holds non-direct scripts until command 12.
                    if (!bkg.equals("")) {
                        screen.background = new SpriteSheet( "/" + bkg);
                    }

                    Toast.showMessage(s, s.strArg(1),
                            GameState.screenWidth - (GameMain.margin << 1));                   
                    GameState.dialogOpen = true;
                    GameState.dialogTimer = 20;
                    GameState.dialogBaseY = GameState.screenHeight;
                    break;
                case 12: // 关闭对话窗
                    GameState.dialogOpen = false;
                    break;
                case 13: // 暂停脚本
                    
                    // The time counts down by 50 on each step, and the instant chain at the end of
                    // step stops on command 13, so the pause takes effect even for instant
                    // scripts.
                    final int time = s.intArg(0);
                    s.waiting = true;
                    s.waitTime = time;
                    break;
                case 14: // 无条件跳转
                    
                    // pc becomes line-1 so that the pc++ below lands exactly on line.
                    int line = s.intArg(0);
                    s.pc = line-1;
                    break;
                case 15:
                    showText(s);
                    break;
                case 16:
                    // Clears the flag set by command 15 and releases the non-direct scripts
                    // waiting on it.
                    GameState.choiceOpen = false;
                    break;
               
                case 17: 
                    // Shows the message at full width less two margins, stores the second and
                    // third strings in messageName and messageBody, and resets GameMain.scrollY to
                    // 0.
                    final String message = s.strArg(0);
                    final String name6 = s.strArg(1);
                    final String title = s.strArg(2);

                    Toast.showMessage(s, message,
                            GameState.screenWidth - (GameMain.margin << 1));

                    GameState.messageName = name6;
                    GameState.messageBody = title;
                    GameState.messageOpen = true;
                    GameMain.scrollY = 0;
                    break;
                case 18:
                    GameState.messageOpen = false;
                    break;
                case 19: // 等待按键
                    scanKey(s);
                    break;
                
            	case 20:  //领取任务（设置任务为触发状态）
				   int taskId;
				   Task task;
				   // Only a task in state 0 moves to 1; commands 21 and 47 set states 2 and 3.
				   // activeTask is updated even when the task had already been taken.
				   taskId=s.intArg(0);
				   activeTask = taskId;
				   task= Toast.findTaskById(taskId);
				    if (task.state == 0) {
				        task.state = 1;
				        if (!GameMain.skipMenu && activeTask == 3) {
				        	GameMain.instance.select(0);
				        }
				    } else {
				         if (Debug.enabled) System.out.println("脚本逻辑错误：已经领取任务！");
				    }
            		break;
    
            	case 21: //完成任务（设置任务为完成状态）
				 
					 taskId = s.intArg(0);
					 task = Toast.findTaskById(taskId);
					  
					 // Any existing state, including 0, is overwritten with 2.
					 if (task != null) {
					     task.state = 2;
					 } else {
					     if (Debug.enabled) System.out.println("脚本逻辑错误：未领取此任务！");
					 }
				  	break;
                 
	            case 22:
	            	// Shows the screen found at index i of screen.screens directly through
	            	// showScreen.
	            	final int i=s.intArg(0);
	                screen.showScreen((Screen) screen.screens.elementAt(i), -1, true, true, true);
	                if (Debug.enabled) System.out.println("不建议使用!");
	                break;
                 case 23: // 移动场景
                    
                    // x and y come from integer arguments 0 and 2, and the last argument passed to
                    // moveScene is fixed at 0.
                    final int x = s.intArg(0);
                    s.intArg(1);
                    final int y = s.intArg(2);

                    Toast.moveScene(screen.scene, x, y, 0);
                    
                    break;
                    
                
                 case 24: 
                	 addSprite(s);
                    break;
                                
                
                case 26: // 移动镜头
                      
                    final int tx = s.intArg(0);
                    final int ty = s.intArg(1);

                    // Stores the camera offset that step's pan loop consumes: target minus half of
                    // screen plus tile size minus current scroll. tx 400 on a 240 wide screen with
                    // tile width 32 and scrollX 100 gives 400 - 136 - 100 = 164.
                    GameState.focusMoveX = tx - ((GameState.screenWidth + GameMap.getWidth()) >> 1) - screen.scene.map.scrollX;
                    GameState.focusMoveY = ty - ((GameState.screenHeight + GameMap.getHeight()) >> 1) - screen.scene.map.scrollY;

                    if (Debug.enabled) {
                        System.out.println("Global.focusMoveX=" + GameState.focusMoveX);
                        System.out.println("Global.focusMoveY=" + GameState.focusMoveY);
                    }
                    
                    break;
		    case 27: //显示到指定位置

			    String path = s.strArg(0);
		        final int x1 = s.intArg(0);
		        final int y1 = s.intArg(1);
		
		        // The string path and the two integer arguments go unchanged to Toast.showAt.
		        Toast.showAt(screen, path, x1, y1);
	    
    			break;
                case 28: // 更改精灵帧
                
                    target = screen.scene.map.sprites.findSprite(s.intArg(0));
                    if (target != null) {
                        // The frame is set directly from the second integer argument; a missing
                        // sprite id is ignored.
                        target.frame = s.intArg(1);
                    }
                  
                    break;
               
                case 30:  
                         
                    final String name7 = s.strArg(0);
                    final int min = s.intArg(0);
                    final int max = s.intArg(1);

                    var = Toast.findVar(s, name7);
                    if (var == null) {
                    	var = new Variable(name7, 0);
                    	GameState.globals.put(name7, var);
                    }
                    // The named variable receives ImageUtil.range(min, max); a name with no
                    // variable gets a new global Variable holding the value.
                    var.setValue(ImageUtil.range( min, max));

                    if (Debug.enabled) System.out.println("random " + var.value() );
                    
                    break;
                case 31: // 加载场景
                        
                    final int n = s.intArg(0);

                    // n indexes both GameState.flags and GameState.animations, so it must be in
                    // range for both. The slot is reloaded from its own source.
                    GameState.flags[n] = 1;
                    GameState.animations[n].load(n, GameState.animations[n].source, true);

                    break;
                case 32: // 卸载场景
                    
                    final int n1 = s.intArg(0);                  
                    // Only the flag is cleared; the animation in slot n1 is left as it is.
                    GameState.flags[n1] = 0;
                    
                    break;
                    
                case 33:
                
                    // Toast.clearPanels is called with -1.
                    Toast.clearPanels(screen, -1);
                    
                    break;
                case 34:
                	  int panelId=s.intArg(0);
                      // Opens the panel with the given id through Toast.openPanel.
                      Toast.openPanel(screen, panelId);
                      break; 
                case 35: // 设置全局开关
                
                    // Any nonzero integer argument sets the named flag to true, and zero sets it
                    // to false.
                    Toast.setFlag(s.strArg(0), s.intArg(0)!=0);
                    break;
                
                case 36:  // 退出（不建议）
                    GameMain.quit();
                    if (Debug.enabled) System.out.println("不建议使用");
                    break;
                    
               case 37: // 添加菜单项
                                      
                    openMenu(s);
                    
                    break;
                case 38:
                    
                    // Creates an Animation from path1, loopCount and delay, places it at x2, y2 and adds
                    // it to the map at depth. A nonzero sixth integer makes non-direct scripts
                    // wait until its sheet reports isReady.
                    final String path1 = s.strArg(0);
                    final int delay = s.intArg(0);
                    final int x2 = s.intArg(1);
                    final int y2 = s.intArg(2);
                    final int depth = s.intArg(3);
                    final int loopCount = s.intArg(4);
                    final boolean pref = s.intArg(5) != 0;

                    final Animation a = new Animation(path1, loopCount, delay);
                    a.setPos(x2, y2);
                    
                    screen.scene.map.addDrawable(a, depth);
                    if (pref) {
                        pendingResource = a.sheet;
                    }
                    
                    break;
                case 39:
                   
                    final int type1 = s.intArg(0);
                    final int id4 = s.intArg(1);
                    final boolean visible = s.intArg(2) != 0;
                    
                    // Types 0, 1 and 2 select the props, items or npcs array, indexed by id4; any
                    // other type changes nothing.
                    switch (type1) {
                        case 0:
                        	screen.scene.map.props[id4].enabled = visible;
                            break;
                        case 1:
                        	screen.scene.map.items[id4].enabled = visible;
                            break;
                        case 2:
                        	screen.scene.map.npcs[id4].enabled = visible;
                            break;
                        default:
                            break;
                    }
                    
                    break;
                case 40: // 播放并行音乐
                    if (Debug.enabled) System.out.println("ScInterPreter.PlaySound()");

                    final String path2 = s.strArg(0);
                    final int loops =s.intArg(0);

                    // The current Sound is stopped and released before a new one is built and
                    // played, so screen.sound holds only one track.
                    screen.sound.stop();
                    screen.sound.release();
                    screen.sound = new Sound(path2, loops);
                    screen.sound.play();
                    
                    break;
                case 41: // 停止播放并行音乐
                
                    // Only stops the track; the Sound object stays on screen.sound.
                    if (screen.sound != null) {
                        screen.sound.stop();
                    }
                    
                    break;
                case 42: // 激活实体精灵
                    
                    final int id5 = s.intArg(0);
                    final boolean enable1 = s.intArg(1) != 0;

                    Sprite s3 = screen.scene.map.sprites.findSprite(id5);
                    if (s3 != null) {
                        // The second integer argument sets enabled on the sprite; a missing sprite
                        // id is ignored.
                        s3.enabled = enable1;
                    }
                    
                    break;
                case 43: // 移动筛选菜单里的焦点
                       
                    final int selId = s.intArg(0);
                    // Stores the selection index and sets cameraMoving and redrawNeeded on the
                    // map.
                    GameState.selectedIndex = selId;
                    screen.scene.map.cameraMoving = true;
                    screen.scene.map.redrawNeeded = true;
                
                    break;
                case 44: // 更改精灵方向
                
                    final int id6 = s.intArg(0);
                    final int dir1 = s.intArg(1);
                    
                    Sprite s2;
                    // A negative direction or an unknown sprite leaves everything unchanged;
                    // otherwise moving is set together with dir.
                    if (dir1 > -1 && (s2 = screen.scene.map.sprites.findSprite(id6)) != null) {
                        s2.moving = true;
                        s2.dir = dir1;
                    }
                    
                    break;
                 case 45: // 触摸按键
                       
                    final int key = s.intArg(0);
                    // The key code goes to screen.pressKey, and the screen is redrawn right after.
                    screen.pressKey(key);
                    if (Debug.enabled) System.out.println("press " +key);

                   screen.redraw();
                       
                    break;
                 case 46:    
                         
                        final int id7 = s.intArg(0);
                        target = screen.scene.map.sprites.findSprite(id7); 
                        
                        if (target != null) {
                            // Uses the same half-tile offset as commands 5 and 8, but hands the
                            // point to moveTo instead of writing dx and dy.
                            int x3 = s.intArg(1) + (GameMap.getWidth() >> 1);
                            int y3 = s.intArg(2) + (GameMap.getHeight() >> 1);
                            
                            target.moveTo(x3, y3);
                        }
                        
                        break;
              case 47: //取消任务
            	    taskId = s.intArg(0);
	                task = Toast.findTaskById(taskId);
	                // An existing task gets state 3; a missing id is only reported in debug mode.
	                if (task != null) {
	                    task.state = 3;
	                } else {
	                     if (Debug.enabled) System.out.println("脚本逻辑错误：未领取此任务！");
	                }
	    	
            	  break;
                    
                 case 48: // 切换模式
                        
                    final int modeId = s.intArg(0);
                    // The current scene switches to the mode given by the integer argument.
                    screen.scene.setMode(modeId);
                    
                    break;
                case 49: // 同步执行
                       
                    // A nonzero argument sets both instant and direct: the following commands
                    // chain in the same call and skip the UI and movement gates. Zero clears both
                    // flags.
                    final boolean wait = s.intArg(0) != 0;
                    s.instant = wait;
                    s.direct = wait;
                
                    break;
              
                case 50:  // 更改瓦片
                
                	int bx = s.intArg(0);
                	int by = s.intArg(1);
                	int bid = s.intArg(2);

                    // Block coordinates and tile id are passed to Scene.setTile of the current
                    // scene.
                    screen.scene.setTile(bx, by, bid);
                    
                    break;
                 case 51: // 导弹源
                        
                    final String path3 = s.strArg(0);
                    // step holds non-direct scripts while this effect is busy; a null result means
                    // there is nothing to wait on.
                    pendingEffect = Toast.findEffect(screen, path3);
            
                    break;
                case 52:
                    // Stops the script and returns before pc++, so pc stays on this command; the
                    // script leaves the list on its next step.
                    s.running = false;
                    return;
                 case 53: // 导弹目标
                       
                    final int id8 = s.intArg(0);
                    final int direction = s.intArg(1);

                    final Sprite s6 = screen.scene.map.sprites.findSprite(id8);
                    // Sets the direction on the sprite with id id8.
                    s6.setDirection(direction);
                    
                    break;
               case 54: // 返回标题画面
                      
                    // Shows the panel screen, sets its state to 2, closes it and resets GameState.
                    screen.showScreen(screen.panel, -1, true, true, true);
                    screen.panel.state = 2;
                    screen.panel.close();
                    GameState.reset();
                     
           
                break;
				case 55:
				    if (Debug.enabled) System.out.println("尚未编写");
				    break;
                 case 56:
                       
                    // Same sequence as command 54, followed by queuing a Message in
                    // GameState.messages (after the reset, which clears the messages).
                    final Message m = new Message("游戏结束！", true);
                    screen.showScreen(screen.panel, -1, true, true, true);
                    screen.panel.state = 2;
                    
                    screen.panel.close();
                     GameState.reset();
                    GameState.messages.addElement(m);
                        
                    break;
               
            
              case 57: // 定义动画精灵表                   
                    
                    final int bx1 = s.intArg(0);
                    final int by1 = s.intArg(1);
                    final int w = s.intArg(2);
                    final int h = s.intArg(3);
                    final int cols = s.intArg(4); 
                    final int rows = s.intArg(5);
                    final int cx = s.intArg(6);
                    final int cy = s.intArg(7);
                    final int flashStart = s.intArg(8);
                    final int flashEnd = s.intArg(9);
                    final int updateFrame = s.intArg(10);
                    String path4 = s.strArg(0);
                    // Loads a SpriteSheet from the path with a leading slash.
                    SpriteSheet sheet = new SpriteSheet( "/" + path4);
                    
                    break;
                case 58: {
                    final boolean flag = s.intArg(0) != 0;
                    // Passes the flag to screen.setActive.
                    screen.setActive(flag);
                    break;
                }
                case 59: 
                        
                    final String picPath = s.strArg(0);
					final String name8 = s.strArg(1);
                    final int delay1 = s.intArg(0);
                    final int cx1 = s.intArg(1);
                    final int cy1 = s.intArg(2);
                    final int frame1 = s.intArg(3);
                    final boolean load = s.intArg(4) != 0;

                    // Builds a Music handler from the sheet, center, frame and delay and adds it
                    // to GameState.handlers. It is keyed by the second string, so command 74 can
                    // fire and remove it later. A nonzero fifth integer makes scripts wait on its
                    // sheet, as in command 38.
                    SpriteSheet sheet1 = new SpriteSheet( "/" + picPath);

                    Music music = new Music( sheet1, cx1, cy1, frame1, delay1);
                    music.key = name8;
                    GameState.handlers.addElement( music);

                    if (load) {
                        pendingResource = music.sheet;
                    }
                    
                    break;
                 
                case 60:
                
                    final String name9 = s.strArg(0);
                    final int value9 = s.intArg(0);

                    Variable varl;
                    // localVar finds an existing local, which gets the new value; otherwise a new
                    // Variable is appended to localVars only.
                    if ((varl = s.localVar(name9)) == null) {
                        varl = new Variable( name9, value9);
                        s.localVars.addElement(varl);
                    } else {
                        varl.setValue(value9);
                    }

                    if (Debug.enabled) System.out.println("def local " + name9 + " " + value9);

                    break;
                case 61: { 
                    final String str = s.strArg(0);
                    int val;
                    // A string that does not parse as an int is read as a variable name through
                    // Toast.findVar.
                    try {
                        val = Integer.parseInt(str);
                    } catch (Exception e) {
                        val = Toast.findVar(s, str).value();
                    }
                    valueStack.push(new Integer( val));
                    break;
                }
                case 62: {
                    final String name = s.strArg(0);
                    // Pops the top value into a new local and adds it to both localVars and vars.
                    final int value = ((Integer) valueStack.pop()).intValue();
                    final Variable localVar = new Variable(name, value);
                    s.localVars.addElement(localVar);
                    s.vars.addElement(localVar);
                    break;
                }
                case 63: //返回
                    
                    // An empty value stack ends the script instead of returning. Whatever is on
                    // top is taken as the return line, so a value pushed by command 61 and not yet
                    // taken by 62 would be used as that line.
                    if (valueStack.isEmpty()) {
                        s.running = false;
                        if (Debug.enabled) System.out.println("script end!");
                        break;
                    }

                    s.returnToCaller();

                    int retLine = ((Integer) valueStack.pop()).intValue();

                    // The usual minus one: a return line of 45 leaves pc at 45 after this step.
                    s.pc = retLine-1;
                   
                    break;
                
                
                case 65:
                    
                    final int id10 = s.intArg(0);
                    break;
                   
                case 66: // 重新开始脚本
                    // reset is called on the script, and the pc++ below still runs after it.
                    s.reset();
                    break;
                case 67:
                    // Removes the named entry from GameState.globals.
                    GameState.globals.remove(s.strArg(0));
                    break;
                case 68: // 设置最大瓦片大小
                    final int size = s.intArg(0);
                    final int layer = s.intArg(1);
                    
                    // cellSize becomes twice the argument, so 16 gives 32, and layer is narrowed
                    // to a byte.
                    GameMain.cellSize = size<<1;
                    GameMain.layer = (byte) layer;
                    
                    break;
              

              case 69:
            	    
            	    // Both strings are parsed as base-16 ints, so FF0000 becomes 16711680, and are
            	    // passed with the integer argument to Toast.setTint; a non-hex string throws
            	    // NumberFormatException.
            	    Toast.setTint(s.intArg(0), Integer.parseInt(s.strArg(0), 16),
                            Integer.parseInt(s.strArg(1), 16));
                    
            	  break;    
                case 70: // 自动移动
                    
                    final boolean enable2 = s.boolArg(0);
                    // The boolean argument is stored in autoMove on the current map.
                    screen.scene.map.autoMove = enable2;
                    break;
                case 71:
                    
                    int type3 = s.intArg(0);
                   

                    // Only type 2 does anything: it sends message 1 with both string arguments to
                    // the scene.
                    switch (type3) {
                       
                        case 2:
                            screen.scene.sendMessage(1, s.strArg(0), s.strArg(1));
                            break;
                    }
                    
                    break;
                    
                case 72: {
                    final int x4 = s.intArg(0);
                    final int y4 = s.intArg(1);
                    final int w1 = s.intArg(2);
                    final int h1 = s.intArg(3);

                    // The view rectangle is set as percentages of the screen: x 25 on a 240 wide
                    // screen gives viewX 60. Multiplying before dividing keeps small percentages
                    // from truncating to 0. step then holds non-direct scripts until the last-view
                    // values match.
                    screen.viewX = GameState.screenWidth * x4 / 100;
                    screen.viewY = GameState.screenHeight * y4 / 100;
                    screen.viewW = GameState.screenWidth * w1 / 100;
                    screen.viewH = GameState.screenHeight * h1 / 100;
                    break;
                }
                    
                case 73: { // 如果等于则跳转
                    final String name10 = s.strArg(0);
                    final int value10 = s.intArg(0);
                     final int line10 = s.intArg(1);

                    if (Debug.enabled) System.out.println("jms "+name10+" "+value10+" "+line10);

                    // Same variable, label and task chain as the other jumps, with ==; an unknown
                    // name always jumps.
                    if ((var = Toast.findVar(s, name10)) != null) {
                        if (Debug.enabled) System.out.println(var.name+"="+var.value()+"?"+value10);
                        if (var.value() == value10) {
                            s.pc = line10-1;
                            if (Debug.enabled) System.out.println("jump to line "+s.pc);
                        }
                    } else if ((label = Toast.findLabel(name10)) != null) {
                        if ( label.value == value10) s.pc = line10-1;
                    } else {
                        Task task10 = Toast.findTask(name10);
                        if (task10 != null) {
                            if (task10.state == value10) s.pc = line10-1;
                        } else {
                            s.pc = line10-1;
                        }
                    }

                    break;
                }
                case 74:
                    // Fires and removes handlers whose key matches, such as those added by command
                    // 59.
                    removeHandlers(s);
                    break;
            }
            
            // Moves past the command just run; the jump cases rely on this by storing line-1.
            s.pc++;
            // Instant scripts go straight on to the next command and stop only at a pause, a gate
            // inside step, or the end, adding one call frame per chained command.
            if (s.instant && cmd != 13) {
                step(s);
            }
        } else {
            // A script that is not running is dropped from the list and its vars are cleared. load
            // hands out the cached Script object itself, so this also empties the vars of the
            // cached copy.
            scripts.removeElement(s);
            s.vars.removeAllElements();
        }
    }

   
}
