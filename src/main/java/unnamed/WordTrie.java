package unnamed;

import java.io.InputStream;
import java.util.Vector;

/**
 * Each node is a Vector of [Character, children Vector]. For example, "ab x" then "ac y" gives
 * [[a,[[b,null],[c,null]]]]. A node ends a word or has children, not both, so where one word
 * starts another only the longer one is kept.
 */
public final class WordTrie {
    public Vector trie = null;

    /** Creates a new instance of Trie */
    public WordTrie(final String dicFile){
        final InputStream in = this.getClass().getResourceAsStream(dicFile);
        final LineReader reader = new LineReader(in);
        trie = new Vector();
        Object o = null, k = null;
        final int[] lineNumber = new int[1];
        String keyWord;
        String line;
        // Reading stops at the end of the stream or at the first blank line. Any read error leaves
        // trie null.
        while (true) {
            try {
                line = reader.readLine(lineNumber);
                if (line == null) {
                    break;
                }
                line = line.trim();
                if (line.equals("")) {
                    break;
                }
            } catch (Exception e) {
                trie = null;
                break;
            }
            // Each line needs a space. The key word is the text before the first space.
            keyWord = line.substring(0, line.indexOf(" "));
            o = trie;
            // k holds the last node created for this word
            k = null;
            boolean found = false;
            for (int i = 0; i < keyWord.length(); i++) {
                Character ch = new Character(keyWord.charAt(i));
                found = false;
                for (int j = 0; j < ((Vector) o).size(); j++) {
                    Object node = ((Vector) o).elementAt(j);
                    if (ch.charValue() == ((Character) ((Vector) node).elementAt(0)).charValue()) {
                        o = ((Vector) node).elementAt(1);
                        // a shorter word ended here; it gives way to this longer one
                        if (o == null && i < keyWord.length() - 1) {
                            o = new Vector();
                            ((Vector) node).setElementAt(o, 1);
                        }
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    k = new Vector();
                    ((Vector) k).addElement(ch);
                    ((Vector)k).addElement(new Vector());
                    ((Vector) o).addElement(k);
                    o = ((Vector) k).elementAt(1);
                }
            }
            // A word that created no node repeats a stored word or begins one: nothing to end.
            if (k != null) {
                ((Vector) k).setElementAt(null,1); //terminate the Vector;
            }
        }
        try {
            in.close();
        } catch (Exception e) {
        }
    }

}
