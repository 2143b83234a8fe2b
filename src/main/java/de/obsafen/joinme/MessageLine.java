package de.obsafen.joinme;

/**
 * One row of the join message: MiniMessage text and its position (1-8) beside the head.
 */
public class MessageLine {
    private final String text;
    private final int line;

    public MessageLine(String text, int line) {
        this.text = text;
        this.line = line;
    }

    public String getText() {
        return text;
    }

    public int getLine() {
        return line;
    }
}
