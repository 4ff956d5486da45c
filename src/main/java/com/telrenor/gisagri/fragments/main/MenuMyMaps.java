package com.telrenor.gisagri.fragments.main;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.google.gson.Gson;
import com.telrenor.gisagri.MapActivity;
import com.telrenor.gisagri.R;
import com.telrenor.gisagri.adapters.listview.DialogListMapAdapter;
import com.telrenor.gisagri.adapters.listview.OfflineMapAdapter;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.fragments.main.tabs.IReloadableFragment;
import com.telrenor.gisagri.models.File;
import com.telrenor.gisagri.models.Map;
import com.telrenor.gisagri.models.Maps.GISagriMap;
import com.telrenor.gisagri.utils.DialogUtils;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.FileManager;
import com.telrenor.gisagri.utils.GISagriApplication;
import com.telrenor.gisagri.utils.GPSUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * "Meus mapas" da central de sincronizacao: lista os mapas baixados pela central (registrados na
 * tabela FILE com o tipo MAPA), marca os que contem a posicao do GPS, exclui um mapa ao deslizar a
 * linha para a esquerda e, com um ponto compartilhado pendente, escolhe o mapa em que abri-lo.
 * Usa o adapter, o layout e os dialogos de MenuOfflineMaps; a atualizacao dos mapas fica na
 * central, por isso nao ha o deslize de sincronizacao.
 */
public class MenuMyMaps extends Fragment implements IReloadableFragment {

    private static final int REQUEST_ACCESS_LOCATION_PERMISSION = 100;
    private static final int REQUEST_ENABLE_GPS = 101;

    private RecyclerView mRecyclerView;
    private List<Map> myMaps = new ArrayList<>();
    private GPSUtils gpsUtils;
    private final Gson gson = new Gson();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_offline_maps, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mRecyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        setUpItemTouchHelper();
        setUpMyMapsList();

        if (GISagriApplication.GISagriShareParameter != null) {
            openInSelectMode();
        }
    }

    @Override
    public void reloadFragment() {
        setUpMyMapsList();
    }

    /**
     * Mapas do usuario logado (GIS_MAPA_RUNTIME + GIS_REL_RUNTIME_USUARIO) que a central baixou,
     * ou seja, que tem registro do tipo MAPA na tabela FILE.
     */
    private static List<Map> loadMyMaps() {
        Set<String> downloadedIds = new HashSet<>();
        List<File> files = Database.TABLE_FILE.getFileList();
        if (files != null) {
            for (File file : files) {
                if (file.getType() == File.Type.MAPA) {
                    downloadedIds.add(file.getId());
                }
            }
        }
        List<Map> maps = new ArrayList<>();
        for (Map map : Database.TABLE_GIS_MAPA_RUNTIME.getDownloadedRuntimeMaps()) {
            if (downloadedIds.contains(map.getCdMapaRuntime())) {
                maps.add(map);
            }
        }
        return maps;
    }

    /**
     * Como em MenuOfflineMaps: com a localizacao ativa a lista vem agrupada por proximidade; sem
     * ela o usuario pode abrir as configuracoes ou seguir sem as marcas.
     */
    private void setUpMyMapsList() {
        if (gpsUtils != null) {
            gpsUtils.stopUsingGPS();
        }
        gpsUtils = new GPSUtils(getContext());
        if (gpsUtils.isActive(getActivity(), REQUEST_ACCESS_LOCATION_PERMISSION)) {
            loadMaps(true);
        } else {
            DialogUtils.showConfirmDialog(getContext(), getString(R.string.enable_gps_title), getString(R.string.enable_gps_message),
                    getString(R.string.label_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_ENABLE_GPS);
                        }
                    },
                    getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            loadMaps(false);
                        }
                    });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ENABLE_GPS) {
            setUpMyMapsList();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void loadMaps(final boolean hasLocation) {
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.gisagri_share_loading));
        progressDialog.setCancelable(false);
        progressDialog.show();

        new AsyncTask<Void, Void, List<Map>>() {
            @Override
            protected List<Map> doInBackground(Void... params) {
                return loadMyMaps();
            }

            @Override
            protected void onPostExecute(List<Map> maps) {
                progressDialog.dismiss();
                if (getActivity() == null) {
                    return;
                }
                myMaps = maps;
                if (hasLocation) {
                    showMaps(gpsUtils.getAnyLocation(), true);
                    gpsUtils.setOnLocationChangedListener(new GPSUtils.ILocationChanged() {
                        @Override
                        public void onLocationChanged(Location location) {
                            if (getActivity() != null) {
                                showMaps(location, true);
                            }
                        }
                    });
                } else {
                    showMaps(null, false);
                }
            }
        }.execute();
    }

    /**
     * Marca como proximos os mapas cuja extensao (Web Mercator) contem a localizacao e refaz o
     * adapter. Sem localizacao nenhum mapa fica marcado.
     */
    private void showMaps(Location location, boolean groupItems) {
        Point point = null;
        SpatialReference webMercator = SpatialReference.create(SpatialReference.WKID_WGS84_WEB_MERCATOR_AUXILIARY_SPHERE);
        if (location != null) {
            try {
                point = (Point) GeometryEngine.project(new Point(location.getLongitude(), location.getLatitude()),
                        SpatialReference.create(SpatialReference.WKID_WGS84), webMercator);
            } catch (Exception ex) {
                ExceptionManager.manageException("MenuMyMaps", "showMaps", ex);
            }
        }
        for (Map map : myMaps) {
            map.setNear(point != null && GeometryEngine.intersects(point, map.getExtent(), webMercator));
        }
        mRecyclerView.setAdapter(new OfflineMapAdapter(myMaps, groupItems, onMapClick(), getActivity()));
    }

    private OfflineMapAdapter.OnItemClickListener onMapClick() {
        return new OfflineMapAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Map item) {
                Intent intent = new Intent(getActivity(), MapActivity.class);
                Bundle b = new Bundle();
                b.putSerializable(MapActivity.PARAM_MAP, new GISagriMap(item, GISagriMap.MapType.MAPA));
                intent.putExtras(b);
                startActivity(intent);
            }
        };
    }

    /**
     * Sem mapas avisa e descarta o ponto compartilhado; com um mapa abre direto; com varios mostra
     * a lista para escolher (o cancelar tambem descarta o ponto).
     */
    private void openInSelectMode() {
        List<Map> maps = loadMyMaps();
        if (maps.isEmpty()) {
            DialogUtils.showAlertDialog(getContext(),
                    getString(R.string.gisagri_share_select_map_error_map_not_found_title),
                    getString(R.string.gisagri_share_select_map_error_map_not_found_message));
            GISagriApplication.GISagriShareParameter = null;
            return;
        }
        if (maps.size() == 1) {
            openMapForGISagriShare(new GISagriMap(maps.get(0), GISagriMap.MapType.MAPA));
            return;
        }

        List<GISagriMap> gisagriMaps = new ArrayList<>();
        for (Map map : maps) {
            gisagriMaps.add(new GISagriMap(map, GISagriMap.MapType.MAPA));
        }

        final AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setPositiveButton(getString(R.string.gisagri_share_select_map_open_with_cancel_text), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        GISagriApplication.GISagriShareParameter = null;
                    }
                })
                .create();
        View vw = getLayoutInflater().inflate(R.layout.dialog_open_in_map, null);
        dialog.setView(vw);
        ((TextView) vw.findViewById(R.id.dlg_open_with_title)).setText(getString(R.string.gisagri_share_select_map_open_with_title));
        ((TextView) vw.findViewById(R.id.dlg_open_with_description)).setText(getString(R.string.gisagri_share_select_map_open_with_message));

        RecyclerView listMaps = (RecyclerView) vw.findViewById(R.id.dlg_open_with_map_list);
        listMaps.setLayoutManager(new LinearLayoutManager(getActivity()));
        listMaps.setAdapter(new DialogListMapAdapter(gisagriMaps, new DialogListMapAdapter.OnItemListMapClickListener() {
            @Override
            public void onItemClick(GISagriMap item) {
                openMapForGISagriShare(item);
                dialog.dismiss();
            }
        }));
        dialog.show();
    }

    private void openMapForGISagriShare(GISagriMap map) {
        // O ponto e lido uma unica vez: serializado e entao descartado.
        String pointParamString = gson.toJson(GISagriApplication.GISagriShareParameter);
        GISagriApplication.GISagriShareParameter = null;

        Intent intent = new Intent(getActivity(), MapActivity.class);
        Bundle b = new Bundle();
        b.putSerializable(MapActivity.PARAM_MAP, map);
        b.putString(MapActivity.PARAM_JSON_GOOGLE_MAPS_POINT, pointParamString);
        b.putString(MapActivity.PARAM_MAP_MODE, "MAP_MODE_GOOGLE_MAPS");
        intent.putExtras(b);
        startActivity(intent);
    }

    /**
     * Deslizar um mapa para a esquerda pede confirmacao e o exclui; o "nao" devolve a linha.
     */
    private void setUpItemTouchHelper() {
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            private Drawable background;
            private Drawable deleteMark;

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                if (viewHolder instanceof OfflineMapAdapter.OfflineMapEmptyViewHolder || viewHolder instanceof OfflineMapAdapter.OfflineMapHeaderViewHolder) {
                    return 0;
                }
                return super.getSwipeDirs(recyclerView, viewHolder);
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                final int position = viewHolder.getAdapterPosition();
                final OfflineMapAdapter adapter = (OfflineMapAdapter) mRecyclerView.getAdapter();
                final Map map = adapter.getItemByPosition(position);
                DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            removeMap(map);
                            adapter.remove(position);
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                    }
                };
                DialogUtils.showConfirmDialog(getActivity(), getString(R.string.label_title_deletar_mapa),
                        getString(R.string.label_deseja_realmente_deletar),
                        getString(R.string.label_sim), answer, getString(R.string.label_nao), answer);
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                View itemView = viewHolder.itemView;
                if (viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION && dX < 0) {
                    if (background == null) {
                        background = new ColorDrawable(ContextCompat.getColor(getContext(), R.color.grapefruit_medium));
                        deleteMark = ContextCompat.getDrawable(getContext(), R.drawable.ic_action_delete);
                        deleteMark.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                    }
                    background.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                    background.draw(c);
                    int margin = (int) getResources().getDimension(R.dimen.ic_clear_margin);
                    int size = deleteMark.getIntrinsicWidth();
                    int top = itemView.getTop() + (itemView.getHeight() - size) / 2;
                    deleteMark.setBounds(itemView.getRight() - margin - size, top, itemView.getRight() - margin, top + size);
                    deleteMark.draw(c);
                }
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        }).attachToRecyclerView(mRecyclerView);
    }

    /**
     * Mesma regra de MenuOfflineMaps: se outro usuario ainda tem o mapa baixado, so o download do
     * usuario logado sai; senao a pasta do mapa e apagada e depois os registros (FILE e
     * GIS_MAPA_RUNTIME com o download do usuario).
     */
    private void removeMap(Map map) {
        myMaps.remove(map);
        if (Database.TABLE_GIS_MAPA_RUNTIME.hasMoreUserDownload(map.getCdMapaRuntime())) {
            Database.TABLE_GIS_DOWN_RUNTIME_USUARIO.removeDownRuntimeUsuarioByLoggedUserForMap(map.getCdMapaRuntime());
        } else if (FileManager.removeFile(map.getUnZipPath())) {
            Database.TABLE_FILE.delete(map);
            if (!Database.TABLE_GIS_MAPA_RUNTIME.removeRuntimeMap(map)) {
                Toast.makeText(getActivity(), getString(R.string.erro_remover_mapa), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getActivity(), getString(R.string.erro_remover_mapa), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDestroy() {
        if (gpsUtils != null) {
            gpsUtils.stopUsingGPS();
        }
        super.onDestroy();
    }
}
