/*
 * Provides the lookup tables a script loader needs. The three arrays are parallel, with one entry
 * for each command code from 0 to 77, so names[i], strCounts[i] and intCounts[i] describe the same
 * command.
 */
package unnamed;

/**
 * The name of each script command and how many string and integer arguments it reads, indexed by
 * command code. -1 means the count is written in the stream before the arguments.
 */
public interface ScriptCommands {
    /**
     * Names are not unique: unused appears at codes 25, 29, 64 and 75, so a search by name finds
     * only the first.
     */
    String[] names = {
            "def", "jne", "jle", "jge", "calc", "setpos", "speed", "anim",
            "move", "text", "unlock", "dialog", "closedialog", "pause", "goto", "choice",
            "closechoice", "message", "closemessage", "waitkey", "taketask", "donetask", "screen", "camera",
            "spawn", "unused", "pan", "image", "frame", "unused", "random", "showanim",
            "hideanim", "clearpanels", "panel", "flag", "quit", "menu", "effect", "visible",
            "play", "stop", "enable", "focus", "face", "press", "walk", "canceltask",
            "mode", "sync", "tile", "waiteffect", "end", "turn", "title", "todo",
            "gameover", "sheet", "control", "handler", "local", "push", "pop", "return",
            "unused", "nop", "restart", "undef", "tilesize", "tint", "automove", "scene",
            "view", "jeq", "fire", "unused", "jlt", "jgt"
    };
    /**
     * For example, code 4, calc, has -1 here, so its string count comes from the stream, while
     * code 24, spawn, reads 1 string and 8 integers.
     */
    int[] strCounts = {
            1, 1, 1, 1, -1, 0, 0, 0, 0, 1, 0, 2, 0, 0, 0, -1, 0, 3, 0, 0,
            0, 0, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 1, 0,
            1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 2,
            1, 1, 1, 0, 0, 0, 0, 1, 0, 2, 0, 2, 0, 1, 1, 0, 1, 1
    };
    /**
     * Codes 19, waitkey, and 37, menu, read their integer count from the stream.
     */
    int[] intCounts = {
            1, 2, 2, 2, 0, 3, 3, 2, 3, 2, 0, 0, 0, 1, 1, 0, 0, 0, 0, -1,
            1, 1, 1, 3, 8, 0, 2, 2, 2, 0, 2, 1, 1, 0, 1, 1, 0, -1, 6, 3,
            1, 0, 2, 1, 2, 1, 3, 1, 1, 1, 3, 0, 0, 2, 0, 0, 0, 11, 1, 5,
            1, 0, 0, 0, 0, 1, 0, 0, 2, 1, 1, 1, 4, 2, 0, 0, 2, 2
    };
}
