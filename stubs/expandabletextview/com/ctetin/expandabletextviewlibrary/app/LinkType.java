// Stand-in for ctetin ExpandableTextView (not served by any registry): kind of a clicked link; SELF is the
// "[text](value)" markup, reported with text and value.
package com.ctetin.expandabletextviewlibrary.app;

public enum LinkType {
    SELF
}
