package com.telrenor.gisagri.adapters.cardview;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.telrenor.gisagri.R;
import com.telrenor.gisagri.components.CardLinearLayout;
import com.telrenor.gisagri.fragments.main.menus.MenuDownloadMaps;
import com.telrenor.gisagri.fragments.utils.MapCardFragment;
import com.telrenor.gisagri.models.Map;

import java.util.List;

/**
 * Pager adapter for map cards. It holds the caller's list, so changes on either side are shared.
 */
public class CardCarouselAdapter extends FragmentPagerAdapter {

    public final static float BIG_SCALE = 1.0f;
    public final static float SMALL_SCALE = 0.7f;
    /**
     * The gap between the full and reduced card sizes: 1.0 - 0.7 = 0.3.
     */
    public final static float DIFF_SCALE = BIG_SCALE - SMALL_SCALE;
    public static final int FIRST_PAGE = 0;
    /**
     * Atributo representando a lista de mapas a serem exibidos no card-view.
     */
    private List<Map> maps;
    /**
     * Atributo representando o fragment de menu onde o card-view será adicionado.
     */
    private MenuDownloadMaps currentActivity;
    /**
     * Atributo representando o objeto para gerenciar as views contidas no ViewPager.
     */
    private FragmentManager fm;
    private float scale;

    private CardLinearLayout cur = null;
    private CardLinearLayout next = null;

    /**
     * Construtor do adapter para ViewPager.
     *
     * @param currentActivity    Fragment de menu para download de mapas onde o card-view
     *                           será exibido.
     * @param maps               Lista de mapas que serão exibidos em forma de card-view.
     * @param fragmentManager    Objeto utilizado para gerenciar as views do ViewPager.
     */
    public CardCarouselAdapter( MenuDownloadMaps currentActivity, List<Map> maps, FragmentManager fragmentManager) {
        super(fragmentManager);
        this.fm = fragmentManager;
        this.currentActivity = currentActivity;
        this.maps = maps;
    }

    /**
     * The scale is chosen from the pager position before it is wrapped, so only position 0 gets
     * BIG_SCALE.
     */
    @Override
    public Fragment getItem(int position) {
        // make the first pager bigger than others
        if (position == FIRST_PAGE)
            scale = BIG_SCALE;
        else
            scale = SMALL_SCALE;

        // The pager only asks for positions below getCount(), so this leaves the index unchanged.
        // It is never reached with an empty list.
        position = position % getCount();
        return MapCardFragment.newInstance(currentActivity.getContext(), position, maps.get(position), scale);
    }

    @Override
    public int getCount() {
        if (maps != null)
            return maps.size();

        return 0;
    }

    /**
     * Throws for an index outside the list. Returns null only when there is no list.
     */
    public Map getMapValueAtPosition(int position) {
        if (maps != null)
            return this.maps.get(position);

        return null;
    }

    /**
     * Retorna a lista de mapas exibida em forma de card-view atualmente.
     */
    public List<Map> getValues() {
        return maps;
    }

    /**
     * Empties the shared list in place. The caller still needs to notify the pager.
     */
    public void clear(){
        if (maps != null){
            maps.clear();
        }
    }

    /**
     * The fragment for this position must already be added and have its view created. Otherwise
     * the lookup returns null and this throws.
     */
    public CardLinearLayout getRootView(int position)
    {
        return (CardLinearLayout) this.fm.findFragmentByTag(this.getFragmentTag(position)).
                getView().findViewById(R.id.root);
    }

    public void setCur(CardLinearLayout cur) {
        this.cur = cur;
    }

    public void setNext(CardLinearLayout next) {
        this.next = next;
    }
    /**
     * Builds the tag FragmentPagerAdapter gives each fragment it adds, which is made from the
     * pager id and the item id.
     */
    private String getFragmentTag(int position){
        return "android:switcher:" + this.currentActivity.pager.getId() + ":" + getItemId(position);
    }

    /**
     * The id of the map's card: the pager reuses the card kept under this id, so a filtered list
     * gets the cards of its own maps, not those that held its positions before.
     */
    @Override
    public long getItemId(int position) {
        return maps.get(position).getCdMapaRuntime().hashCode();
    }

}
