// Stand-in for youth Banner 1.4's click listener (com.youth.banner, not served by any registry), under the name the
// app imports: told which image (0-based, in setImages order) was tapped.
package banner;

public interface OnBannerListener {
    void onBannerClick(int position);
}
