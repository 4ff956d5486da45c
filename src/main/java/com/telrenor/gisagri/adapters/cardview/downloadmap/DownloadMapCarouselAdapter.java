/*
 * Feeds a ViewPager with one card fragment per MapDownloadDTO, built on demand by getItem with the
 * map, its index and a display scale. The first page is made at full size (1.0) and every other
 * page at SMALL_SCALE (0.7). The maps list is kept by reference, so clear() also empties the
 * caller's list. getRootView finds a card that was already created by rebuilding the tag
 * FragmentPagerAdapter gave its fragment, which ties that lookup to getItemId and to the pager
 * held by currentActivity.
 */
package com.telrenor.gisagri.adapters.cardview.downloadmap;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.telrenor.gisagri.DTO.MapDownloadDTO;
import com.telrenor.gisagri.R;
import com.telrenor.gisagri.components.CardLinearLayout;
import com.telrenor.gisagri.fragments.main.MenuDownloadMaps;

import java.util.List;

public class DownloadMapCarouselAdapter extends FragmentPagerAdapter {

    private FragmentManager fragmentManager;
    private MenuDownloadMaps currentActivity;
    private List<MapDownloadDTO> maps;
    public static final int FIRST_PAGE = 0;

    public static final float BIG_SCALE = 1.0f;
    public static final float DIFF_SCALE = 0.3f;
    /**
     * 1.0 - 1.0 * 0.3 = 0.7, the scale given to every card except the first.
     */
    public static final float SMALL_SCALE = BIG_SCALE - 1.0f * DIFF_SCALE;
    /**
     * Only written in getItem before each fragment is built, so it holds the scale of the last
     * card created.
     */
    private float scale;

    private CardLinearLayout currentCard = null;
    private CardLinearLayout nextCard = null;

    public DownloadMapCarouselAdapter(MenuDownloadMaps currentActivity, List<MapDownloadDTO> maps, FragmentManager fragmentManager) {
        super(fragmentManager);
        this.fragmentManager = fragmentManager;
        this.currentActivity = currentActivity;
        this.maps = maps;

    }

    @Override
    public int getCount() {
        // A null list gives an empty pager rather than an error.
        return maps != null ? maps.size() : 0;
    }

    public MapDownloadDTO getMapValueAtPosition(int position) {
        // Null when there is no list; a position outside the list throws from List.get.
        return maps != null ? maps.get(position) : null;
    }

    public List<MapDownloadDTO> getValues() {
        return maps;
    }

    public void clear() {
        if (maps != null) {
            // The list is the one passed to the constructor, so the caller sees it emptied as
            // well.
            maps.clear();
        }
    }


    /**
     * The fragment for this position must already be added and have a view, because the tag lookup
     * and getView() results are dereferenced directly.
     */
    public CardLinearLayout getRootView(int position) {
        return (CardLinearLayout) fragmentManager.findFragmentByTag(
                getFragmentTag(position)).getView()
                .findViewById(R.id.map_download_card);
    }

    public void setCur(CardLinearLayout cur) {
        currentCard = cur;
    }

    public void setNext(CardLinearLayout next) {
        nextCard = next;
    }

    /**
     * Rebuilds the "android:switcher:<pagerId>:<itemId>" tag that FragmentPagerAdapter gives its
     * fragments, so currentActivity.pager must be the pager this adapter is attached to.
     */
    private String getFragmentTag(int position) {
        return "android:switcher:" + currentActivity.pager.getId() + ":"
                + getItemId(position);
    }

    /**
     * The id of the map's card: the pager reuses the card kept under this id, so a filtered list
     * gets the cards of its own maps, not those that held its positions before.
     */
    @Override
    public long getItemId(int position) {
        return maps.get(position).getId().hashCode();
    }


    @Override
    public Fragment getItem(int position) {
        // Position 0 gets BIG_SCALE (1.0), so it starts enlarged; every later page gets
        // SMALL_SCALE (0.7).
        if (position == FIRST_PAGE) {
            scale = BIG_SCALE;
        } else {
            scale = SMALL_SCALE;
        }

        // Position is below getCount() here, so for 5 maps and position 3 the remainder is 3 and
        // the fragment shows maps.get(3).
        int i = position % getCount();
        DownloadMapCardFragment dmcf = (DownloadMapCardFragment) DownloadMapCardFragment.newInstance(currentActivity.getContext(), i, maps.get(i), scale);
        return dmcf;
    }
}
