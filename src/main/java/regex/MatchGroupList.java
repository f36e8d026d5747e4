/*
 * A read-only list view of a regex match's groups, backed by the Matcher held in matchResult.b.
 * Index 0 is the whole match and groups follow in order, so the size is groupCount() plus 1. A
 * group that did not take part in the match reads as an empty string, so elements are never null.
 */
package regex;

import java.util.regex.Matcher;

public final class MatchGroupList extends h6.f_2 {
    public final y4.e_2 matchResult;

    public MatchGroupList(y4.e_2 matchResult) {
        super(0);
        this.matchResult = matchResult;
    }

    @Override
    public final boolean contains(Object obj) {
        // Every element is a String, so a non-String can never be present and is rejected before
        // the superclass lookup.
        if (!(obj instanceof String)) {
            return false;
        }
        return super.contains((String)obj);
    }

    @Override
    public final Object get(int index) {
        // Matcher.group returns null for a group that did not participate, for example group 2 of
        // "(a)(b)?" against "a"; that case is read as "".
        String group = ((Matcher) matchResult.b).group(index);
        return group == null ? "" : group;
    }

    @Override
    public final int getSize() {
        // For "(a)(b)?", groupCount() is 2, so the list has 3 entries.
        return ((Matcher) matchResult.b).groupCount() + 1;
    }

    @Override
    public final int indexOf(Object obj) {
        // As in contains, a non-String cannot match any element, so -1 is returned without
        // searching.
        if (!(obj instanceof String)) {
            return -1;
        }
        return super.indexOf((String)obj);
    }

    @Override
    public final int lastIndexOf(Object obj) {
        if (!(obj instanceof String)) {
            return -1;
        }
        return super.lastIndexOf((String)obj);
    }
}
