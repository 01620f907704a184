// Stand-in for MNImageBrowser's page listener (com.maning.imagebrowserlibrary, not served by any registry), under
// the name the app imports: told the index of the image that became current.
package imagebrowser;

public interface PageSelectedListener {
    void onPageSelected(int position);
}
