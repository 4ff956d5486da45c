/*
 * Lists offline maps in a RecyclerView as header rows and map rows, held in one flat list that the
 * constructor builds with nearby maps first, then the rest, each group optionally led by a header.
 * When that list is empty, the adapter reports one row: an empty-state view whose button fires the
 * download entry of the activity's navigation drawer. Binding a map row starts a background
 * connectivity check. When the device is online, MapUpdateCheck is asked about updates, and its
 * callback shows or hides the upgrade icon, using the icon's tag to drop answers for rows that
 * were rebound since. remove drops a map row, then any header left without maps.
 */
package com.telrenor.gisagri.adapters.listview;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrenor.gisagri.R;
import com.telrenor.gisagri.models.Map;
import com.telrenor.gisagri.sync.MapUpdateCheck;
import com.telrenor.gisagri.utils.GISagriApplication;
import com.telrenor.gisagri.utils.ParameterRunnable;
import com.telrenor.gisagri.utils.RestConnectionManager;

import java.util.ArrayList;
import java.util.List;

public class OfflineMapAdapter extends RecyclerView.Adapter {

	/**
	 * Adapter view types. They differ from ItemModel's own codes (0 and 1), and getItemViewType
	 * translates between the two.
	 */
	private static final int TYPE_HEADER = 11;
	private static final int TYPE_MAP = 12;
	private static final int EMPTY_VIEW = 10;
	private final OnItemClickListener listener;
	/**
	 * Headers and maps in display order; adapter positions index straight into this list.
	 */
	List<OfflineMapAdapter.ItemModel> listaItens;
	/**
	 * Maps whose rows are drawn in the removal colour with the name hidden; remove also takes the
	 * map out of this list.
	 */
	List<Map> itemsPendingRemoval;
	/**
	 * Reads the header strings, finds the navigation drawer and serves as context for the
	 * connectivity check.
	 */
	private final Activity actualActivity;

	//Model
	private abstract class ItemModel {
		public static final int TYPE_HEADER = 0;
		public static final int TYPE_MAP = 1;
		abstract public int getType();
	}

	//Mapa
	public class MapItem extends OfflineMapAdapter.ItemModel {

		private Map map;

		public MapItem(Map map) {
			this.map = map;
		}

		public Map getMap() {
			return map;
		}

		public void setMap(Map map) {
			this.map = map;
		}

		@Override
		public int getType() {
			return TYPE_MAP;
		}

	}

	//Cabecalho
	public class HeaderItem extends OfflineMapAdapter.ItemModel {

		private String header;

		public HeaderItem(String header) {
			this.header = header;
		}

		public String getHeader() {
			return header;
		}

		public void setHeader(String header) {
			this.header = header;
		}

		@Override
		public int getType() {
			return TYPE_HEADER;
		}

	}

	/**
	 * Passes over listaMapas twice, so nearby maps come first and each group keeps its input
	 * order. Example: maps A (near), B (not), C (near) with groupItems true give [nearby header,
	 * A, C, other header, B]; with false they give [A, C, B]. A group with no maps gets no header.
	 */
	public OfflineMapAdapter(List<Map> listaMapas, boolean groupItems, OfflineMapAdapter.OnItemClickListener listener, Activity actualActivity) {
		this.listener = listener;
		this.itemsPendingRemoval = new ArrayList<>();
		this.actualActivity = actualActivity;
		this.listaItens = new ArrayList<>();
		boolean addedHeader = false;
		for (Map m: listaMapas) {
			if(m.isNear()){
				if(!addedHeader && groupItems){
					this.listaItens.add(new OfflineMapAdapter.HeaderItem(actualActivity.getString(R.string.offline_maps_nearby_maps)));
					addedHeader = true;
				}
				this.listaItens.add(new OfflineMapAdapter.MapItem(m));
			}
		}
		// Reset so the second group gets its own header.
		addedHeader = false;
		for (Map m: listaMapas) {
			if(!m.isNear()){
				if(!addedHeader && groupItems){
					this.listaItens.add(new OfflineMapAdapter.HeaderItem(actualActivity.getString(R.string.offline_maps_other_maps)));
					addedHeader = true;
				}
				this.listaItens.add(new OfflineMapAdapter.MapItem(m));
			}
		}
	}


	public class OfflineMapHeaderViewHolder extends RecyclerView.ViewHolder {

		TextView mapDescription;

		public OfflineMapHeaderViewHolder(ViewGroup parentList) {
			super(LayoutInflater.from(parentList.getContext()).inflate(R.layout.ly_row_list_map_header, parentList, false));
			mapDescription = (TextView) itemView.findViewById(R.id.title_text_view);
		}

	}

	public class OfflineMapEmptyViewHolder extends RecyclerView.ViewHolder {

		public OfflineMapEmptyViewHolder(ViewGroup parentList) {
			super(LayoutInflater.from(parentList.getContext()).inflate(R.layout.recyclerview_offline_maps_empty, parentList, false));

			Button downloadMaps = (Button) itemView.findViewById(R.id.maps_offline_btn_download_maps);
			downloadMaps.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					NavigationView navigationView = (NavigationView) actualActivity.findViewById(R.id.nav_view);
					if (navigationView != null) {
						// Triggers the drawer's download menu action; nothing happens when the
						// activity has no nav_view.
						navigationView.getMenu().performIdentifierAction(R.id.nav_download, 1);
					}
				}
			});
		}
	}

	static class OfflineMapViewHolder extends RecyclerView.ViewHolder {

		TextView mapName;
		TextView mapDescription;
		ImageView mapUpgradeButton;

		//pega os campos e coloca no recyclerView
		public OfflineMapViewHolder(ViewGroup parentList) {
			super(LayoutInflater.from(parentList.getContext()).inflate(R.layout.ly_row_list_map, parentList, false));
			mapName = (TextView) itemView.findViewById(R.id.title_text_view);
			mapDescription = (TextView) itemView.findViewById(R.id.description_text_view);
			mapUpgradeButton = (ImageView) itemView.findViewById(R.id.upgrade_avaiable_icon);
		}
	}

	@Override
	public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
		super.onDetachedFromRecyclerView(recyclerView);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
		// Only an empty list yields EMPTY_VIEW. Any type other than EMPTY_VIEW and TYPE_HEADER
		// builds a map row.
		return viewType == EMPTY_VIEW ? new OfflineMapAdapter.OfflineMapEmptyViewHolder(parent) : viewType == TYPE_HEADER ? new OfflineMapAdapter.OfflineMapHeaderViewHolder(parent) : new OfflineMapAdapter.OfflineMapViewHolder(parent);

	}

	@Override
	public int getItemCount() {
		// An empty list still reports one row, so the empty-state view appears at position 0.
		if (listaItens != null && listaItens.size() > 0)
			return listaItens.size();
		return 1;
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

		// The holder class is checked first because an empty list has no item to read at position
		// 0.
		if (holder instanceof OfflineMapEmptyViewHolder) {
			//faz nada
		} else if (listaItens.get(position).getType() == OfflineMapAdapter.ItemModel.TYPE_HEADER) {
			final OfflineMapAdapter.OfflineMapHeaderViewHolder viewHolder = (OfflineMapAdapter.OfflineMapHeaderViewHolder) holder;

			viewHolder.itemView.setClickable(false);
			viewHolder.itemView.setBackgroundColor(Color.WHITE);

			//verifica se o recyclerview é um Header (se sim define a label)
			viewHolder.mapDescription.setText(((HeaderItem) listaItens.get(position)).getHeader());

		} else {
			final OfflineMapAdapter.OfflineMapViewHolder viewHolder = (OfflineMapAdapter.OfflineMapViewHolder) holder;

			final Map item = ((OfflineMapAdapter.MapItem) listaItens.get(position)).getMap();
			// A recycled row starts without the upgrade icon, and marks the map it now shows.
			viewHolder.mapUpgradeButton.setVisibility(View.GONE);
			viewHolder.mapUpgradeButton.setTag(item);

			// Pending maps show the removal colour with the name hidden; no other field is set on
			// this path.
			if (itemsPendingRemoval.contains(item)) {
				viewHolder.itemView.setBackgroundColor(ContextCompat.getColor(GISagriApplication.getAppContext(), R.color.flatAlizarin));
				viewHolder.mapName.setVisibility(View.GONE);
			} else {
				viewHolder.itemView.setClickable(true);
				viewHolder.itemView.setBackgroundColor(Color.WHITE);
				viewHolder.mapName.setVisibility(View.VISIBLE);
				viewHolder.mapName.setText(item.getName());
				viewHolder.mapDescription.setVisibility(View.VISIBLE);
				viewHolder.mapDescription.setText(item.getDescription());

				if (listener != null) {
					viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							listener.onItemClick(item);
						}
					});
				}

				//Verifica atualizacao de mapa
				final ParameterRunnable successCallback = new ParameterRunnable() {
					@Override
					public void run() {
						// The answer is dropped when the row now shows another map.
						if (viewHolder.mapUpgradeButton.getTag() != item) return;
						ArrayList<Object> arr = getValores();
						if(arr.isEmpty()){
							viewHolder.mapUpgradeButton.setVisibility(View.GONE);
						}else{
							viewHolder.mapUpgradeButton.setVisibility(View.VISIBLE);
						}
					}
				};

				// The connectivity test runs in doInBackground, off the main thread. onPostExecute
				// runs on the main thread and starts the update check only when the device is
				// online.
				final AsyncTask<Void,Integer, Void> asyncTaskIsOfflineConnection = new AsyncTask<Void, Integer, Void>() {
					boolean online = false;
					@Override
					protected Void doInBackground(Void... arg0) {
						online = RestConnectionManager.isConnectedIntranet(actualActivity);
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						if (online) {
							MapUpdateCheck.checkHasUpdate(item, successCallback);
						}
					}
				};
				// A new task starts on every bind of a map row that is not pending, so a row that
				// scrolls back into view is checked again.
				asyncTaskIsOfflineConnection.execute((Void) null);

			}
		}
	}

	@Override
	public int getItemViewType(int position) {
		// While the list is empty, every position reports EMPTY_VIEW. Otherwise the ItemModel
		// codes map to the adapter's header and map types.
		if (listaItens == null || listaItens.size() == 0)
			return EMPTY_VIEW;
		return listaItens.get(position).getType() == OfflineMapAdapter.ItemModel.TYPE_HEADER ? TYPE_HEADER : TYPE_MAP;
	}

	/**
	 * Retorna o item do arraylist através da sua posição
	 *
	 * @param position a posição do item no recyclerview
	 * @return o mapa na posição única do recyclerview
	 */
	public Map getItemByPosition(int position) {
		// Returns null only when the list itself is null. The position must hold a map, since the
		// item is cast to MapItem.
		if (listaItens == null)
			return null;
		return ((OfflineMapAdapter.MapItem) listaItens.get(position)).getMap();
	}

	/**
	 * The position must hold a map row, because the item is cast to MapItem before anything else.
	 * Its map also leaves itemsPendingRemoval.
	 */
	public void remove(int position) {
		Map item = ((MapItem) listaItens.get(position)).getMap();
		if (itemsPendingRemoval.contains(item)) {
			itemsPendingRemoval.remove(item);
		}
		if (listaItens.contains(listaItens.get(position))) {
			listaItens.remove(position);
			// Announced before the header scan, so RecyclerView removes the map row at its old
			// position.
			notifyItemRemoved(position);

			//Verificar se não existe mais outros mapas além do header
			int nearbyCount = 0;
			int otherCount = 0;

			// Recounts the remaining maps per group with isNear, the same test the constructor
			// used.
			for (ItemModel i : listaItens) {
				if (i.getType() == ItemModel.TYPE_MAP) {
					if (((MapItem) i).getMap().isNear())
						nearbyCount++;
					else
						otherCount++;
				}
			}

			//Remove headers vazios
			List<Integer> positionsToDelete = new ArrayList<>();
			// Headers are recognised by comparing their text with the constructor's string
			// resources. Example: from [nearby header, A, other header, B], removing position 1
			// (A) leaves nearbyCount 0 and otherCount 1, so index 0 is queued.
			for (ItemModel i : listaItens) {
				if (i.getType() == ItemModel.TYPE_HEADER) {
					if (((HeaderItem) i).getHeader().equals(actualActivity.getString(R.string.offline_maps_nearby_maps)) && nearbyCount == 0) {
						positionsToDelete.add(listaItens.indexOf(i));
					} else if (((HeaderItem) i).getHeader().equals(actualActivity.getString(R.string.offline_maps_other_maps)) && otherCount == 0) {
						positionsToDelete.add(listaItens.indexOf(i));
					}
				}
			}

			// Each queued header is removed and announced, so RecyclerView drops its row too.
			for (int pos : positionsToDelete) {
				listaItens.remove(pos);
				notifyItemRemoved(pos);
			}
			// With no rows left, the empty-state row takes their place.
			if (listaItens.isEmpty()) notifyItemInserted(0);

		}
	}

	public interface OnItemClickListener {
		void onItemClick(Map item);
	}

}
