// Stand-in for ctetin ExpandableTextView's status holder (not served by any registry), under the name the app
// imports: a bound model keeps the expand/contract state, so recycled views show each item as it was left.
package expandable;

import com.ctetin.expandabletextviewlibrary.app.StatusType;

public interface AppStateTracker {
    StatusType getStatus();

    void setStatus(StatusType status);
}
