/*
 * Fills a RecyclerView with basemap cards, one per element of the given list, all built from a
 * single card view holder. Each bind clears the thumbnail, then fills the card in one of two ways:
 * an online basemap shows its provider and stored bitmap, while a local one shows a local label
 * when its code is negative and reads its thumbnail from the unzipped tile package when that path
 * exists. A check icon marks the gallery selection. Tapping a card passes the basemap to the
 * hosting MapActivity's changeBasemap, so the activity given must be a MapActivity.
 */
package com.telrenor.gisagri.adapters.listview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.esri.android.map.ags.ArcGISLocalTiledLayer;
import com.telrenor.gisagri.MapActivity;
import com.telrenor.gisagri.R;
import com.telrenor.gisagri.models.Basemap;
import com.telrenor.gisagri.utils.ExceptionManager;

import java.io.File;
import java.util.List;

/**
 * Adapter para o preenchimento do recycleview que lista os basemaps
 */
public class OfflineBasemapAdapter extends RecyclerView.Adapter {

	/**
	 * Held by reference from the constructor; its size is the item count, and positions index
	 * straight into it.
	 */
	private final List<Basemap> items;
	private final OnItemClickListener listener;
	/**
	 * Supplies the local-basemap label and receives the card click, where it is cast to
	 * MapActivity.
	 */
	private final Activity currentActivity;

	public OfflineBasemapAdapter(List<Basemap> items, OnItemClickListener listener, Activity currentActivity) {
		this.items = items;
		this.listener = listener;
		this.currentActivity = currentActivity;
	}

	private static class OfflineBasemapViewHolder extends RecyclerView.ViewHolder {

		TextView basemapName;
		TextView basemapDescription;
		ImageView basemapThumbnail;
		ImageView checkBasemap;

		//pega os campos e coloca no recyclerView
		OfflineBasemapViewHolder(ViewGroup parentList) {
			super(LayoutInflater.from(parentList.getContext()).inflate(R.layout.card_view_basemap, parentList, false));
			basemapName = (TextView) itemView.findViewById(R.id.basemap_card_text);
			basemapDescription = (TextView) itemView.findViewById(R.id.basemap_card_description);
			basemapThumbnail = (ImageView) itemView.findViewById(R.id.basemap_thumbnail);
			checkBasemap = (ImageView) itemView.findViewById(R.id.basemap_thumbnail_checked);
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
		// There is only one view type, so viewType is ignored.
		return new OfflineBasemapViewHolder(parent);

	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

		final OfflineBasemapViewHolder viewHolder = (OfflineBasemapViewHolder) holder;

		final Basemap item = items.get(position);

		// Cleared first because holders are recycled: a card whose thumbnail can't be loaded would
		// otherwise show the image from its previous basemap.
		viewHolder.basemapThumbnail.setImageDrawable(null);

		//Se for online o thumbnail do basemap vem do próprio basemap
		if(item.isOnline()){
			viewHolder.basemapName.setText(item.getNome());
			viewHolder.basemapName.setSelected(true);
			viewHolder.basemapDescription.setText(item.getBasemapProvider());
			//Tenta preencher o thumbnail
			try {
				if (item.getOnlineThumbnail() != null)
					viewHolder.basemapThumbnail.setImageBitmap(item.getOnlineThumbnail());
			} catch (Exception ex) {
				ExceptionManager.manageException(getClass().getName(), "onBindViewHolder", ex);
			}
		}else{
			viewHolder.basemapName.setText(item.getNome());
			viewHolder.basemapName.setSelected(true);
			// Example: cdBasemap -1 gives the local-basemap label, while 0 or above leaves the
			// description empty.
			viewHolder.basemapDescription.setText(item.getCdBasemap() < 0 ? currentActivity.getString(R.string.basemap_local) : "");
			//Tenta preencher o thumbnail (só é possível se o arquivo descompactado de fato existir)
			if (item.getPathUnZip() != null && (new File(item.getPathUnZip())).exists()){
				try {
					// The thumbnail is read by opening the tiled layer on the unzipped path. Any
					// failure goes to ExceptionManager, and the card keeps a blank thumbnail.
					ArcGISLocalTiledLayer basemapTiled = new ArcGISLocalTiledLayer(item.getPathUnZip());
					if (basemapTiled != null && basemapTiled.getThumbnail() != null) {
						Bitmap bm = basemapTiled.getThumbnail();
						viewHolder.basemapThumbnail.setImageBitmap(bm);
					}
				}catch (Exception ex){
					ExceptionManager.manageException(getClass().getName(), "onBindViewHolder", ex);
				}
			}
		}

		if(item.isGallerySelected()){
			viewHolder.checkBasemap.setVisibility(View.VISIBLE);
		}else{
			// INVISIBLE rather than GONE keeps the check icon's space in the layout.
			viewHolder.checkBasemap.setVisibility(View.INVISIBLE);
		}

		// A new listener on each bind captures this position's basemap, so a recycled card opens
		// the basemap it now shows.
		viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MapActivity)currentActivity).changeBasemap(item);
			}
		});
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	/**
	 * Listener de clique em um basemap
	 */
	public interface OnItemClickListener {
		void onItemClick(Basemap item);
	}

}
