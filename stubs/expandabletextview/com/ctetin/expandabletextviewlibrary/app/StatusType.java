// Stand-in for ctetin ExpandableTextView (not served by any registry): whether a text is shown whole or cut.
package com.ctetin.expandabletextviewlibrary.app;

public enum StatusType {
    STATUS_EXPAND,
    STATUS_CONTRACT
}
