/*
 * Loads a fixed list of map points, draws them on the host activity's map and follows the device
 * location to tell when the user stands near one of them. Nothing happens on the map until the
 * user picks an entry in the choice dialog. That choice adds graphics layers, draws the points and
 * attaches a location listener. Each location fix then draws a 10 m circle, and the first point
 * inside it becomes the index sent to the inspection form. The zoom button switches between the
 * extent of all points and the last fix. Closing the tool removes the layers, puts back the
 * location and zoom state it changed, and removes the fragment.
 */
package com.telrenor.gisagri.fragments.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.LocationDisplayManager;
import com.esri.android.map.MapView;
import com.esri.android.map.event.OnZoomListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.geometry.Unit;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.telrenor.gisagri.InspecaoActivity;
import com.telrenor.gisagri.MapActivity;
import com.telrenor.gisagri.R;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.ResourcesUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * The map view and location display are set in onCreateView, and the layers are created after the
 * dialog choice. Listeners and button handlers read these fields later, so the setup steps must
 * run before any of those callbacks can do work.
 */
public class InspectTool extends FragmentTool {
    /**
     * Cleared in onDetach; onButtonPressed checks it for null before forwarding anything.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * The position of a point in this list is its identity. showInspectPoints writes it under TAG,
     * doIntersect returns it, and the form intent sends it as PARAM_PTO. The list is filled once
     * in the constructor, and this class never changes it afterwards.
     */
    private List<Point> points;

    /**
     * Holds the result of the latest doIntersect call, or -1 when the last circle held no point;
     * it is 0 before any fix. The form button is visible only while this is 0 or more, so a click
     * sends the index of the point inside the current circle.
     */
    private int actualIntersectedPointToInspect;

    private final int COLOR_MARKER = Color.rgb(52, 152, 219);
    private final int COLOR_MARKER_PTO = Color.rgb(192, 57, 43);
    /**
     * The fill colours have an alpha of 50 out of 255, so the location circle stays mostly
     * see-through. The matching opaque colours outline it. The IN pair is used when a point lies
     * inside the circle, the OUT pair otherwise.
     */
    private final int COLOR_MARKER_STRANS_IN = Color.argb(50, 46, 204, 113);
    private final int COLOR_MARKER_IN = Color.rgb(46, 204, 113);
    private final int COLOR_MARKER_STRANS_OUT = Color.argb(50, 231, 76, 60);
    private final int COLOR_MARKER_OUT = Color.rgb(231, 76, 60);

    /**
     * Taken from the host MapActivity in onCreateView. Every layer, extent and listener change in
     * this class goes to this view, so it must be set before the dialog choice starts anything.
     */
    private MapView actualMapView;
    /**
     * The zoom listener the map had before startComponents replaced it. finishComponents puts it
     * back, so the map's earlier zoom behaviour returns when the tool closes.
     */
    private OnZoomListener oldZoomListener;
    /**
     * Created together in startGraphicLayers and null until the user picks an option, which is why
     * removeGraphicLayers checks each one. bufferLayer holds only the latest location circle, and
     * pointsLayer holds the point markers.
     */
    private GraphicsLayer bufferLayer;
    private GraphicsLayer pointsLayer;
    private GraphicsLayer pointsTextLayer;

    /**
     * Either "USER" or "POINTS": the zoom the map is taken to be in. A fabZoom click switches to
     * the other one. The replacement zoom listener sets it back to "USER" after each zoom it is
     * told about.
     */
    private String actualZoomType = "USER";
    private FloatingActionButton fabZoom;
    private FloatingActionButton fabInspectForm;

    /**
     * Location display of the current map view, read in onCreateView so that zoomToUser,
     * startComponents and finishComponents can all use it.
     */
    private LocationDisplayManager ldm;
    /**
     * True only when startComponents found the location display stopped and started it itself.
     * finishComponents then stops it again, and leaves it running if it was already running before
     * the tool began.
     */
    private boolean ldmStartIn = false;

    // 9001 = metro
    private Unit meter = Unit.create(9001);

    /**
     * Obtained in onCreateView. Used for a 50 ms pulse each time the form button goes from hidden
     * to shown.
     */
    private Vibrator vibrator;


    /**
     * Made visible once an option is picked; the title then shows the label of the chosen option.
     */
    private RelativeLayout inspecaoPainel;
    private TextView inspecaoTitle;

    /**
     * Attaches an empty argument Bundle; nothing in this class reads the arguments back.
     */
    public static InspectTool newInstance() {
        InspectTool fragment = new InspectTool();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fills points with 479 fixed coordinate pairs, given as x then y. A pair's position in this
     * list is the index used as TAG, returned by doIntersect and sent as PARAM_PTO. Inserting,
     * removing or reordering entries therefore changes which index a location maps to. doIntersect
     * tests the values against the map's spatial reference, and zoomToPoints merges them into the
     * envelope as they are.
     */
    public InspectTool() {
        points = new LinkedList<>();
        points.add(new Point(-5351492.46966, -2418785.30192));
        points.add(new Point(-5351385.33712, -2418783.307));
        points.add(new Point(-5351704.75331, -2418897.05032));
        points.add(new Point(-5351597.61991, -2418895.0566));
        points.add(new Point(-5351490.48662, -2418893.06222));
        points.add(new Point(-5351383.35343, -2418891.06719));
        points.add(new Point(-5351276.22035, -2418889.0715));
        points.add(new Point(-5351917.03986, -2419008.79718));
        points.add(new Point(-5351809.90561, -2419006.80465));
        points.add(new Point(-5351702.77146, -2419004.81148));
        points.add(new Point(-5351595.63741, -2419002.81764));
        points.add(new Point(-5351488.50347, -2419000.82316));
        points.add(new Point(-5351381.36964, -2418998.82802));
        points.add(new Point(-5351274.23591, -2418996.83223));
        points.add(new Point(-5352236.46455, -2419122.53315));
        points.add(new Point(-5352129.32934, -2419120.54248));
        points.add(new Point(-5352022.19422, -2419118.55116));
        points.add(new Point(-5351915.05921, -2419116.55918));
        points.add(new Point(-5351700.78951, -2419112.57327));
        points.add(new Point(-5351593.65481, -2419110.57934));
        points.add(new Point(-5351486.52022, -2419108.58475));
        points.add(new Point(-5351379.38574, -2419106.5895));
        points.add(new Point(-5351272.25136, -2419104.59361));
        points.add(new Point(-5352448.75779, -2419234.2757));
        points.add(new Point(-5352341.62172, -2419232.28623));
        points.add(new Point(-5352234.48575, -2419230.29611));
        points.add(new Point(-5352127.34988, -2419228.30534));
        points.add(new Point(-5352020.21412, -2419226.31392));
        points.add(new Point(-5351913.07846, -2419224.32184));
        points.add(new Point(-5351805.9429, -2419222.3291));
        points.add(new Point(-5351591.67211, -2419218.34167));
        points.add(new Point(-5351484.53687, -2419216.34698));
        points.add(new Point(-5351377.40173, -2419214.35163));
        points.add(new Point(-5352661.05395, -2419346.0167));
        points.add(new Point(-5352553.91702, -2419344.02843));
        points.add(new Point(-5352446.78019, -2419342.03952));
        points.add(new Point(-5352339.64346, -2419340.04995));
        points.add(new Point(-5352232.50684, -2419338.05973));
        points.add(new Point(-5352125.37032, -2419336.06885));
        points.add(new Point(-5352018.23391, -2419334.07732));
        points.add(new Point(-5351911.0976, -2419332.08513));
        points.add(new Point(-5351803.9614, -2419330.0923));
        points.add(new Point(-5351696.8253, -2419328.0988));
        points.add(new Point(-5351589.6893, -2419326.10466));
        points.add(new Point(-5351482.55341, -2419324.10986));
        points.add(new Point(-5352980.49091, -2419459.74255));
        points.add(new Point(-5352873.35302, -2419457.75614));
        points.add(new Point(-5352766.21522, -2419455.76909));
        points.add(new Point(-5352659.07754, -2419453.78137));
        points.add(new Point(-5352551.93995, -2419451.79301));
        points.add(new Point(-5352444.80247, -2419449.80399));
        points.add(new Point(-5352337.6651, -2419447.81431));
        points.add(new Point(-5352230.52782, -2419445.82399));
        points.add(new Point(-5352123.39066, -2419443.833));
        points.add(new Point(-5352016.25359, -2419441.84137));
        points.add(new Point(-5351909.11664, -2419439.84908));
        points.add(new Point(-5351801.97978, -2419437.85614));
        points.add(new Point(-5351694.84303, -2419435.86254));
        points.add(new Point(-5351587.70639, -2419433.86829));
        points.add(new Point(-5351480.56985, -2419431.87338));
        points.add(new Point(-5351373.43341, -2419429.87783));
        points.add(new Point(-5353192.79375, -2419571.47924));
        points.add(new Point(-5352978.51635, -2419567.50819));
        points.add(new Point(-5352871.3778, -2419565.52168));
        points.add(new Point(-5352764.23936, -2419563.53451));
        points.add(new Point(-5352657.10102, -2419561.5467));
        points.add(new Point(-5352549.96278, -2419559.55823));
        points.add(new Point(-5352442.82465, -2419557.5691));
        points.add(new Point(-5352335.68663, -2419555.57932));
        points.add(new Point(-5352014.27318, -2419549.60606));
        points.add(new Point(-5351907.13557, -2419547.61367));
        points.add(new Point(-5351799.99806, -2419545.62062));
        points.add(new Point(-5351692.86066, -2419543.62692));
        points.add(new Point(-5351585.72337, -2419541.63256));
        points.add(new Point(-5351478.58618, -2419539.63755));
        points.add(new Point(-5351371.44909, -2419537.64189));
        points.add(new Point(-5353405.0995, -2419683.21439));
        points.add(new Point(-5353297.95989, -2419681.23039));
        points.add(new Point(-5353190.82038, -2419679.24574));
        points.add(new Point(-5353083.68097, -2419677.26043));
        points.add(new Point(-5352869.40248, -2419673.28786));
        points.add(new Point(-5352762.26338, -2419671.30059));
        points.add(new Point(-5352655.1244, -2419669.31267));
        points.add(new Point(-5352547.98551, -2419667.32409));
        points.add(new Point(-5352440.84673, -2419665.33486));
        points.add(new Point(-5352333.70806, -2419663.34498));
        points.add(new Point(-5352012.29265, -2419657.37141));
        points.add(new Point(-5351905.15439, -2419655.37891));
        points.add(new Point(-5351798.01624, -2419653.38575));
        points.add(new Point(-5351690.87819, -2419651.39195));
        points.add(new Point(-5351583.74025, -2419649.39749));
        points.add(new Point(-5351369.46467, -2419645.4066));
        points.add(new Point(-5353724.54874, -2419796.93012));
        points.add(new Point(-5353617.40816, -2419794.94798));
        points.add(new Point(-5353510.26769, -2419792.96518));
        points.add(new Point(-5353403.12733, -2419790.98174));
        points.add(new Point(-5353295.98706, -2419788.99763));
        points.add(new Point(-5353188.8469, -2419787.01288));
        points.add(new Point(-5353081.70685, -2419785.02747));
        points.add(new Point(-5352974.5669, -2419783.0414));
        points.add(new Point(-5352760.28731, -2419779.06731));
        points.add(new Point(-5352653.14767, -2419777.07928));
        points.add(new Point(-5352546.00813, -2419775.0906));
        points.add(new Point(-5352438.8687, -2419773.10127));
        points.add(new Point(-5352331.72938, -2419771.11128));
        points.add(new Point(-5352117.45104, -2419767.12934));
        points.add(new Point(-5352010.31203, -2419765.13739));
        points.add(new Point(-5351903.17312, -2419763.14479));
        points.add(new Point(-5351796.03431, -2419761.15153));
        points.add(new Point(-5351688.89561, -2419759.15762));
        points.add(new Point(-5351581.75702, -2419757.16306));
        points.add(new Point(-5351474.61853, -2419755.16784));
        points.add(new Point(-5351367.48014, -2419753.17196));
        points.add(new Point(-5351260.34186, -2419751.17543));
        points.add(new Point(-5353936.86117, -2419908.66096));
        points.add(new Point(-5353829.71974, -2419906.68002));
        points.add(new Point(-5353722.57841, -2419904.69843));
        points.add(new Point(-5353615.43718, -2419902.71618));
        points.add(new Point(-5353508.29606, -2419900.73328));
        points.add(new Point(-5353401.15505, -2419898.74973));
        points.add(new Point(-5353079.73262, -2419892.79515));
        points.add(new Point(-5352544.03065, -2419882.85776));
        points.add(new Point(-5352436.89057, -2419880.86832));
        points.add(new Point(-5352329.7506, -2419878.87823));
        points.add(new Point(-5352222.61073, -2419876.88748));
        points.add(new Point(-5352115.47096, -2419874.89608));
        points.add(new Point(-5352008.3313, -2419872.90403));
        points.add(new Point(-5351901.19174, -2419870.91132));
        points.add(new Point(-5351794.05228, -2419868.91796));
        points.add(new Point(-5351686.91293, -2419866.92394));
        points.add(new Point(-5351579.77369, -2419864.92927));
        points.add(new Point(-5351472.63455, -2419862.93395));
        points.add(new Point(-5351365.49551, -2419860.93797));
        points.add(new Point(-5354256.31891, -2420022.36932));
        points.add(new Point(-5354149.17651, -2420020.39024));
        points.add(new Point(-5354042.03422, -2420018.41051));
        points.add(new Point(-5353934.89204, -2420016.43012));
        points.add(new Point(-5353827.74996, -2420014.44908));
        points.add(new Point(-5353720.60798, -2420012.46738));
        points.add(new Point(-5353613.4661, -2420010.48503));
        points.add(new Point(-5353506.32433, -2420008.50203));
        points.add(new Point(-5352863.47589, -2419996.59027));
        points.add(new Point(-5352756.33484, -2419994.60269));
        points.add(new Point(-5352649.1939, -2419992.61446));
        points.add(new Point(-5352434.91234, -2419988.63602));
        points.add(new Point(-5352327.77171, -2419986.64583));
        points.add(new Point(-5352220.63119, -2419984.65497));
        points.add(new Point(-5352006.35046, -2419980.67131));
        points.add(new Point(-5351899.21025, -2419978.6785));
        points.add(new Point(-5351792.07015, -2419976.68503));
        points.add(new Point(-5351684.93015, -2419974.69091));
        points.add(new Point(-5354468.63802, -2420134.09584));
        points.add(new Point(-5354361.49477, -2420132.11797));
        points.add(new Point(-5354254.35162, -2420130.13944));
        points.add(new Point(-5354147.20858, -2420128.16026));
        points.add(new Point(-5354040.06564, -2420126.18042));
        points.add(new Point(-5353932.9228, -2420124.19993));
        points.add(new Point(-5353825.78007, -2420122.21878));
        points.add(new Point(-5353718.63744, -2420120.23698));
        points.add(new Point(-5353611.49491, -2420118.25453));
        points.add(new Point(-5352968.64195, -2420106.34607));
        points.add(new Point(-5352861.50015, -2420104.35904));
        points.add(new Point(-5352754.35845, -2420102.37135));
        points.add(new Point(-5352647.21687, -2420100.38301));
        points.add(new Point(-5352540.07538, -2420098.39402));
        points.add(new Point(-5352432.934, -2420096.40437));
        points.add(new Point(-5352325.79272, -2420094.41407));
        points.add(new Point(-5352218.65155, -2420092.42311));
        points.add(new Point(-5352004.36952, -2420088.43924));
        points.add(new Point(-5351897.22866, -2420086.44632));
        points.add(new Point(-5351790.08791, -2420084.45275));
        points.add(new Point(-5351682.94726, -2420082.45852));
        points.add(new Point(-5351575.80671, -2420080.46364));
        points.add(new Point(-5354359.52803, -2420239.88884));
        points.add(new Point(-5354252.38423, -2420237.91021));
        points.add(new Point(-5354145.24054, -2420235.93092));
        points.add(new Point(-5353930.95346, -2420231.97038));
        points.add(new Point(-5353823.81008, -2420229.98913));
        points.add(new Point(-5353716.6668, -2420228.00723));
        points.add(new Point(-5353609.52362, -2420226.02467));
        points.add(new Point(-5353073.8093, -2420216.10207));
        points.add(new Point(-5352966.66675, -2420214.11559));
        points.add(new Point(-5352859.52431, -2420212.12845));
        points.add(new Point(-5352752.38196, -2420210.14066));
        points.add(new Point(-5352645.23972, -2420208.15221));
        points.add(new Point(-5352538.09759, -2420206.16312));
        points.add(new Point(-5352430.95556, -2420204.17336));
        points.add(new Point(-5352323.81363, -2420202.18296));
        points.add(new Point(-5352216.67181, -2420200.19189));
        points.add(new Point(-5352109.53009, -2420198.20018));
        points.add(new Point(-5352002.38848, -2420196.20781));
        points.add(new Point(-5351895.24697, -2420194.21479));
        points.add(new Point(-5351788.10556, -2420192.22111));
        points.add(new Point(-5351680.96426, -2420190.22678));
        points.add(new Point(-5351573.82306, -2420188.23179));
        points.add(new Point(-5354143.2724, -2420343.70223));
        points.add(new Point(-5354036.12816, -2420341.72218));
        points.add(new Point(-5353928.98402, -2420339.74148));
        points.add(new Point(-5353821.83999, -2420337.76013));
        points.add(new Point(-5353714.69606, -2420335.77812));
        points.add(new Point(-5353607.55223, -2420333.79546));
        points.add(new Point(-5353071.83466, -2420323.87234));
        points.add(new Point(-5352964.69146, -2420321.88575));
        points.add(new Point(-5352857.54836, -2420319.89851));
        points.add(new Point(-5352750.40537, -2420317.91061));
        points.add(new Point(-5352643.26248, -2420315.92206));
        points.add(new Point(-5352536.11969, -2420313.93286));
        points.add(new Point(-5352428.97701, -2420311.943));
        points.add(new Point(-5352321.83443, -2420309.95249));
        points.add(new Point(-5352214.69196, -2420307.96132));
        points.add(new Point(-5352107.54959, -2420305.9695));
        points.add(new Point(-5352000.40733, -2420303.97703));
        points.add(new Point(-5351893.26517, -2420301.9839));
        points.add(new Point(-5351786.12311, -2420299.99012));
        points.add(new Point(-5351678.98116, -2420297.99568));
        points.add(new Point(-5351571.83931, -2420296.00059));
        points.add(new Point(-5351464.69757, -2420294.00485));
        points.add(new Point(-5353927.01447, -2420447.51323));
        points.add(new Point(-5353819.86979, -2420445.53177));
        points.add(new Point(-5353712.72521, -2420443.54966));
        points.add(new Point(-5353605.58073, -2420441.5669));
        points.add(new Point(-5353498.43636, -2420439.58347));
        points.add(new Point(-5353069.85991, -2420431.64325));
        points.add(new Point(-5352962.71606, -2420429.65656));
        points.add(new Point(-5352855.57231, -2420427.66921));
        points.add(new Point(-5352748.42866, -2420425.68121));
        points.add(new Point(-5352641.28512, -2420423.69256));
        points.add(new Point(-5352534.14169, -2420421.70325));
        points.add(new Point(-5352426.99836, -2420419.71329));
        points.add(new Point(-5352319.85513, -2420417.72267));
        points.add(new Point(-5352212.71201, -2420415.7314));
        points.add(new Point(-5351998.42607, -2420411.7469));
        points.add(new Point(-5351891.28326, -2420409.75366));
        points.add(new Point(-5351784.14056, -2420407.75977));
        points.add(new Point(-5351676.99796, -2420405.76523));
        points.add(new Point(-5351569.85546, -2420403.77004));
        points.add(new Point(-5353710.75426, -2420551.32185));
        points.add(new Point(-5353496.46411, -2420547.35545));
        points.add(new Point(-5353282.17437, -2420543.38644));
        points.add(new Point(-5353175.02966, -2420541.40095));
        points.add(new Point(-5353067.88505, -2420539.41481));
        points.add(new Point(-5352960.74055, -2420537.42801));
        points.add(new Point(-5352853.59615, -2420535.44056));
        points.add(new Point(-5352746.45186, -2420533.45246));
        points.add(new Point(-5352639.30767, -2420531.4637));
        points.add(new Point(-5352532.16358, -2420529.47429));
        points.add(new Point(-5352425.0196, -2420527.48422));
        points.add(new Point(-5352317.87572, -2420525.4935));
        points.add(new Point(-5352210.73195, -2420523.50212));
        points.add(new Point(-5352103.58828, -2420521.51009));
        points.add(new Point(-5351996.44472, -2420519.51741));
        points.add(new Point(-5351889.30126, -2420517.52407));
        points.add(new Point(-5351782.1579, -2420515.53008));
        points.add(new Point(-5351675.01465, -2420513.53543));
        points.add(new Point(-5351567.8715, -2420511.54013));
        points.add(new Point(-5351460.72846, -2420509.54418));
        points.add(new Point(-5351353.58552, -2420507.54757));
        points.add(new Point(-5353494.49175, -2420655.12808));
        points.add(new Point(-5353387.34618, -2420653.14379));
        points.add(new Point(-5353280.20072, -2420651.15885));
        points.add(new Point(-5353173.05535, -2420649.17326));
        points.add(new Point(-5353065.9101, -2420647.18701));
        points.add(new Point(-5352958.76494, -2420645.20011));
        points.add(new Point(-5352851.61989, -2420643.21256));
        points.add(new Point(-5352744.47495, -2420641.22435));
        points.add(new Point(-5352637.33011, -2420639.23549));
        points.add(new Point(-5352530.18537, -2420637.24597));
        points.add(new Point(-5352315.89621, -2420633.26497));
        points.add(new Point(-5352208.75179, -2420631.27349));
        points.add(new Point(-5352101.60747, -2420629.28136));
        points.add(new Point(-5351994.46325, -2420627.28857));
        points.add(new Point(-5351887.31914, -2420625.29512));
        points.add(new Point(-5351780.17514, -2420623.30103));
        points.add(new Point(-5351673.03123, -2420621.30628));
        points.add(new Point(-5351565.88744, -2420619.31087));
        points.add(new Point(-5351458.74375, -2420617.31481));
        points.add(new Point(-5351351.60016, -2420615.3181));
        points.add(new Point(-5353385.37307, -2420760.91696));
        points.add(new Point(-5353278.22695, -2420758.93192));
        points.add(new Point(-5353171.08094, -2420756.94622));
        points.add(new Point(-5353063.93503, -2420754.95987));
        points.add(new Point(-5352956.78923, -2420752.97286));
        points.add(new Point(-5352849.64353, -2420750.9852));
        points.add(new Point(-5352742.49794, -2420748.99689));
        points.add(new Point(-5352635.35244, -2420747.00792));
        points.add(new Point(-5352528.20706, -2420745.0183));
        points.add(new Point(-5352421.06178, -2420743.02802));
        points.add(new Point(-5352313.9166, -2420741.03709));
        points.add(new Point(-5352206.77152, -2420739.04551));
        points.add(new Point(-5352099.62655, -2420737.05327));
        points.add(new Point(-5351992.48169, -2420735.06037));
        points.add(new Point(-5351885.33693, -2420733.06682));
        points.add(new Point(-5351778.19227, -2420731.07262));
        points.add(new Point(-5351671.04772, -2420729.07777));
        points.add(new Point(-5351563.90327, -2420727.08226));
        points.add(new Point(-5351456.75893, -2420725.08609));
        points.add(new Point(-5351349.61469, -2420723.08927));
        points.add(new Point(-5351242.47055, -2420721.0918));
        points.add(new Point(-5353276.25309, -2420866.70562));
        points.add(new Point(-5353169.10643, -2420864.71982));
        points.add(new Point(-5353061.95987, -2420862.73337));
        points.add(new Point(-5352954.81341, -2420860.74626));
        points.add(new Point(-5352847.66706, -2420858.75849));
        points.add(new Point(-5352740.52082, -2420856.77007));
        points.add(new Point(-5352633.37468, -2420854.781));
        points.add(new Point(-5352526.22864, -2420852.79127));
        points.add(new Point(-5352419.08271, -2420850.80089));
        points.add(new Point(-5352311.93688, -2420848.80986));
        points.add(new Point(-5352204.79115, -2420846.81817));
        points.add(new Point(-5352097.64553, -2420844.82582));
        points.add(new Point(-5351990.50002, -2420842.83282));
        points.add(new Point(-5351883.3546, -2420840.83917));
        points.add(new Point(-5351776.2093, -2420838.84486));
        points.add(new Point(-5351669.0641, -2420836.8499));
        points.add(new Point(-5351561.919, -2420834.85429));
        points.add(new Point(-5351454.774, -2420832.85802));
        points.add(new Point(-5351347.62911, -2420830.86109));
        points.add(new Point(-5351240.48433, -2420828.86352));
        points.add(new Point(-5353274.27912, -2420974.47998));
        points.add(new Point(-5353167.13181, -2420972.49407));
        points.add(new Point(-5353059.9846, -2420970.50751));
        points.add(new Point(-5352952.83749, -2420968.5203));
        points.add(new Point(-5352845.69049, -2420966.53243));
        points.add(new Point(-5352738.5436, -2420964.54391));
        points.add(new Point(-5352631.3968, -2420962.55473));
        points.add(new Point(-5352524.25012, -2420960.5649));
        points.add(new Point(-5352417.10353, -2420958.57441));
        points.add(new Point(-5352309.95705, -2420956.58327));
        points.add(new Point(-5352202.81068, -2420954.59148));
        points.add(new Point(-5352095.66441, -2420952.59903));
        points.add(new Point(-5351988.51824, -2420950.60592));
        points.add(new Point(-5351881.37218, -2420948.61217));
        points.add(new Point(-5351774.22622, -2420946.61775));
        points.add(new Point(-5351667.08037, -2420944.62269));
        points.add(new Point(-5351559.93462, -2420942.62697));
        points.add(new Point(-5351452.78898, -2420940.63059));
        points.add(new Point(-5351345.64344, -2420938.63356));
        points.add(new Point(-5351238.498, -2420936.63588));
        points.add(new Point(-5353272.30505, -2421082.25498));
        points.add(new Point(-5353165.15708, -2421080.26897));
        points.add(new Point(-5353058.00922, -2421078.2823));
        points.add(new Point(-5352950.86147, -2421076.29499));
        points.add(new Point(-5352843.71382, -2421074.30701));
        points.add(new Point(-5352736.56627, -2421072.31838));
        points.add(new Point(-5352629.41883, -2421070.3291));
        points.add(new Point(-5352522.27149, -2421068.33917));
        points.add(new Point(-5352415.12426, -2421066.34858));
        points.add(new Point(-5352307.97713, -2421064.35733));
        points.add(new Point(-5352200.8301, -2421062.36543));
        points.add(new Point(-5351986.53636, -2421058.37967));
        points.add(new Point(-5351879.38965, -2421056.38581));
        points.add(new Point(-5351772.24304, -2421054.39129));
        points.add(new Point(-5351665.09654, -2421052.39612));
        points.add(new Point(-5351557.95014, -2421050.40029));
        points.add(new Point(-5351450.80384, -2421048.40381));
        points.add(new Point(-5351343.65765, -2421046.40668));
        points.add(new Point(-5351236.51157, -2421044.40889));
        points.add(new Point(-5351129.36559, -2421042.41045));
        points.add(new Point(-5353270.33087, -2421190.03063));
        points.add(new Point(-5353163.18225, -2421188.04451));
        points.add(new Point(-5353056.03374, -2421186.05774));
        points.add(new Point(-5352948.88534, -2421184.07032));
        points.add(new Point(-5352841.73704, -2421182.08224));
        points.add(new Point(-5352627.44075, -2421178.10412));
        points.add(new Point(-5352413.14487, -2421174.12339));
        points.add(new Point(-5352305.99709, -2421172.13204));
        points.add(new Point(-5352198.84942, -2421170.14003));
        points.add(new Point(-5351984.55438, -2421166.15406));
        points.add(new Point(-5351877.40701, -2421164.16009));
        points.add(new Point(-5351770.25976, -2421162.16547));
        points.add(new Point(-5351663.1126, -2421160.1702));
        points.add(new Point(-5351555.96555, -2421158.17426));
        points.add(new Point(-5351448.81861, -2421156.17768));
        points.add(new Point(-5351341.67177, -2421154.18044));
        points.add(new Point(-5351234.52503, -2421152.18255));
        points.add(new Point(-5351127.3784, -2421150.184));
        points.add(new Point(-5353268.35659, -2421297.80692));
        points.add(new Point(-5353161.20732, -2421295.8207));
        points.add(new Point(-5353054.05816, -2421293.83383));
        points.add(new Point(-5352946.90911, -2421291.8463));
        points.add(new Point(-5352839.76015, -2421289.85812));
        points.add(new Point(-5352732.61131, -2421287.86928));
        points.add(new Point(-5352625.46256, -2421285.87979));
        points.add(new Point(-5352518.31392, -2421283.88964));
        points.add(new Point(-5352411.16539, -2421281.89884));
        points.add(new Point(-5352304.01696, -2421279.90739));
        points.add(new Point(-5352196.86863, -2421277.91528));
        points.add(new Point(-5352089.72041, -2421275.92252));
        points.add(new Point(-5351982.57229, -2421273.9291));
        points.add(new Point(-5351768.27637, -2421269.9403));
        points.add(new Point(-5351661.12856, -2421267.94492));
        points.add(new Point(-5351553.98086, -2421265.94888));
        points.add(new Point(-5351446.83327, -2421263.95219));
        points.add(new Point(-5351339.68577, -2421261.95485));
        points.add(new Point(-5351232.53839, -2421259.95685));
        points.add(new Point(-5351125.39111, -2421257.9582));
        points.add(new Point(-5353266.3822, -2421405.58386));
        points.add(new Point(-5353159.23229, -2421403.59754));
        points.add(new Point(-5353052.08248, -2421401.61056));
        points.add(new Point(-5352944.93277, -2421399.62293));
        points.add(new Point(-5352837.78317, -2421397.63464));
        points.add(new Point(-5352730.63367, -2421395.6457));
        points.add(new Point(-5352623.48427, -2421393.6561));
        points.add(new Point(-5352516.33498, -2421391.66585));
        points.add(new Point(-5352409.1858, -2421389.67495));
        points.add(new Point(-5352302.03671, -2421387.68339));
        points.add(new Point(-5352194.88774, -2421385.69118));
        points.add(new Point(-5352087.73886, -2421383.69831));
        points.add(new Point(-5351980.5901, -2421381.70478));
        points.add(new Point(-5351873.44143, -2421379.71061));
        points.add(new Point(-5351766.29287, -2421377.71578));
        points.add(new Point(-5351659.14442, -2421375.72029));
        points.add(new Point(-5353264.40771, -2421513.36145));
        points.add(new Point(-5353157.25715, -2421511.37502));
        points.add(new Point(-5353050.10668, -2421509.38794));
        points.add(new Point(-5352835.80607, -2421505.41181));
        points.add(new Point(-5352728.65592, -2421503.42277));
        points.add(new Point(-5352621.50588, -2421501.43307));
        points.add(new Point(-5352514.35594, -2421499.44271));
        points.add(new Point(-5352192.90674, -2421493.46772));
        points.add(new Point(-5352085.75722, -2421491.47474));
        points.add(new Point(-5351978.6078, -2421489.48112));
        points.add(new Point(-5351442.86227, -2421479.50316));
        points.add(new Point(-5351335.71348, -2421477.50561));
        points.add(new Point(-5351228.56479, -2421475.5074));
        points.add(new Point(-5353155.2819, -2421619.15315));
        points.add(new Point(-5353048.13079, -2421617.16597));
        points.add(new Point(-5352940.97978, -2421615.17813));
        points.add(new Point(-5352833.82888, -2421613.18963));
        points.add(new Point(-5352726.67808, -2421611.20048));
        points.add(new Point(-5352619.52738, -2421609.21067));
        points.add(new Point(-5352512.37679, -2421607.22021));
        points.add(new Point(-5352405.2263, -2421605.2291));
        points.add(new Point(-5352298.07592, -2421603.23733));
        points.add(new Point(-5351869.47543, -2421595.26371));
        points.add(new Point(-5351762.32557, -2421593.26867));
        points.add(new Point(-5351655.17581, -2421591.27297));
        points.add(new Point(-5351548.02616, -2421589.27662));
        points.add(new Point(-5351440.87661, -2421587.27962));
        points.add(new Point(-5351333.72717, -2421585.28196));
        points.add(new Point(-5351226.57783, -2421583.28364));
        points.add(new Point(-5351119.4286, -2421581.28467));
        points.add(new Point(-5352403.2464, -2421713.00714));
        points.add(new Point(-5352188.94444, -2421709.02274));
        points.add(new Point(-5352081.79361, -2421707.02956));
        points.add(new Point(-5351974.64289, -2421705.03572));
        points.add(new Point(-5351867.49227, -2421703.04123));
        points.add(new Point(-5351760.34176, -2421701.04608));
        points.add(new Point(-5351653.19136, -2421699.05028));
        points.add(new Point(-5351546.04105, -2421697.05383));
        points.add(new Point(-5351438.89085, -2421695.05672));
        points.add(new Point(-5351331.74076, -2421693.05895));
        points.add(new Point(-5351224.59077, -2421691.06053));
        points.add(new Point(-5351117.44089, -2421689.06146));
        points.add(new Point(-5351010.29111, -2421687.06173));
        points.add(new Point(-5351972.66028, -2421812.81399));
        points.add(new Point(-5351865.50901, -2421810.8194));
        points.add(new Point(-5351758.35785, -2421808.82415));
        points.add(new Point(-5351651.20679, -2421806.82824));
        points.add(new Point(-5351544.05584, -2421804.83168));
        points.add(new Point(-5351329.75425, -2421800.83659));
        points.add(new Point(-5351222.60361, -2421798.83807));
        points.add(new Point(-5351115.45307, -2421796.83889));
        points.add(new Point(-5351008.30264, -2421794.83906));
        points.add(new Point(-5351756.37383, -2421916.60286));
        points.add(new Point(-5351649.22213, -2421914.60684));
        points.add(new Point(-5351542.07052, -2421912.61018));
        points.add(new Point(-5351434.91902, -2421910.61286));
        points.add(new Point(-5351327.76763, -2421908.61488));
        points.add(new Point(-5351220.61634, -2421906.61625));
        points.add(new Point(-5351113.46515, -2421904.61697));
        points.add(new Point(-5351540.0851, -2422020.38932));
        points.add(new Point(-5351432.93295, -2422018.3919));
        points.add(new Point(-5351325.7809, -2422016.39382));
        points.add(new Point(-5351218.62896, -2422014.39509));
        points.add(new Point(-5351538.09957, -2422128.16912));
        points.add(new Point(-5351430.94677, -2422126.17159));
        points.add(new Point(-5351323.79407, -2422124.1734));
        points.add(new Point(-5351536.11394, -2422235.94956));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the tool's UI, wires its two buttons, and then opens the option dialog straight away.
     * The host must be a MapActivity, because the map view, the location display and the action
     * bar all come from it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Both must be set before showInspectOptions runs at the end of this method. The dialog's
        // click handler adds layers to this view and starts this location display.
        actualMapView = ((MapActivity) getActivity()).getCurrentMapView();
        ldm = actualMapView.getLocationDisplayManager();

        // Lets the Up arrow item reach onOptionsItemSelected, which closes the tool.
        setHasOptionsMenu(true);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_inspect_tool, container, false);
        inspecaoPainel = (RelativeLayout) view.findViewById(R.id.inspect_toolbar_selected);
        inspecaoTitle = (TextView) view.findViewById(R.id.inspect_toolbar_selected_txt);


        vibrator = (Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);

        // The fragment's own toolbar replaces the activity's action bar. Enabling home-as-up
        // produces the android.R.id.home item handled in onOptionsItemSelected.
        Toolbar mainToolbar = (Toolbar) view.findViewById(R.id.inspect_toolbar);
        ((MapActivity) getActivity()).setSupportActionBar(mainToolbar);
        if (((MapActivity) getActivity()).getSupportActionBar() != null) {
            ((MapActivity) getActivity()).getSupportActionBar().setTitle("Inspecao");
            ((MapActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }


        fabZoom = (FloatingActionButton) view.findViewById(R.id.fab_zoom);
        // From "USER" a click zooms to all points and shows the location icon, which marks what
        // the next click goes back to. Otherwise it calls zoomToUser and shows the points icon.
        // The mode flips even when zoomToUser finds no fix and leaves the extent unchanged.
        fabZoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actualZoomType.equals("USER")) {
                    zoomToPoints();
                    actualZoomType = "POINTS";
                    fabZoom.setImageDrawable(ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_action_atual_location));
                } else {
                    zoomToUser();
                    actualZoomType = "USER";
                    fabZoom.setImageDrawable(ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_map_draw_points));
                }
            }
        });


        fabInspectForm = (FloatingActionButton) view.findViewById(R.id.fab_inspecionar);
        // Stays hidden until a fix falls within 10 m of a point. showBtnInspectForm and
        // hideBtnInspectForm then keep it in step with each new fix.
        fabInspectForm.hide();
        fabInspectForm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens InspecaoActivity and passes, under PARAM_PTO, the index in points of the
                // point inside the current circle.
                Intent intent = new Intent(getActivity(), InspecaoActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("PARAM_PTO", actualIntersectedPointToInspect);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });


        // Layers and tracking start from the dialog's choice handler. So nothing is drawn and no
        // fix is handled until an option is picked, and cancelling the dialog leaves them
        // unstarted.
        showInspectOptions();

        return view;
    }


    /**
     * Starts from an empty envelope and merges every point into it, so the envelope is the
     * bounding box of all points. It then buffers that box by 50 meters in the map's spatial
     * reference and sets the result as the extent, leaving a margin around the outermost markers.
     */
    private void zoomToPoints() {
        Envelope envelope = new Envelope();
        for (Point p : points) {
            envelope.merge(p);
        }

        Polygon extent = GeometryEngine.buffer(envelope, actualMapView.getSpatialReference(), 50, meter);
        actualMapView.setExtent(extent);
    }

    /**
     * Moves the map to the latest fix stored by InspectLocationListener. It returns without
     * touching the extent when the location display has no such listener, which is the case before
     * a choice and after finishComponents. It also returns when no fix has arrived yet.
     */
    private void zoomToUser() {
        Object listener = ldm.getLocationListener();
        if (!(listener instanceof InspectLocationListener)) {
            return;
        }
        Point p = ((InspectLocationListener) listener).getActualLocation();
        if (p == null) {
            return;
        }

        actualMapView.setExtent(p);
    }

    /**
     * Must run before showInspectPoints and before any location fix, since both write into these
     * layers. Each call builds fresh layers and adds all three to the map.
     */
    private void startGraphicLayers() {
        bufferLayer = new GraphicsLayer();
        pointsLayer = new GraphicsLayer();
        pointsTextLayer = new GraphicsLayer();
        actualMapView.addLayer(bufferLayer);
        actualMapView.addLayer(pointsLayer);
        actualMapView.addLayer(pointsTextLayer);

    }

    /**
     * Inicializa os listeners de GPS e de zoom
     */
    private void startComponents() {
        // Saved before it is replaced, so that finishComponents can restore it.
        oldZoomListener = actualMapView.getOnZoomListener();

        // After each zoom reported to postAction, the mode is marked "USER" again and fabZoom
        // shows the points icon. The next click therefore zooms to the points.
        actualMapView.setOnZoomListener(new OnZoomListener() {
            @Override
            public void preAction(float v, float v1, double v2) {

            }

            @Override
            public void postAction(float v, float v1, double v2) {
                actualZoomType = "USER";
                fabZoom.setImageDrawable(ResourcesUtil.getDrawableFromResources(getActivity(), R.drawable.ic_map_draw_points));
            }
        });

        // Records whether this tool is the one starting the display. The listener is set after
        // start and replaces whatever the display had. From then on fixes go to
        // InspectLocationListener until finishComponents clears it.
        ldmStartIn = !ldm.isStarted();
        ldm.start();
        ldm.setLocationListener(new InspectLocationListener());
    }

    /**
     * Undoes startComponents. It stops the display only when this tool started it, and detaches
     * the location listener so no later fix redraws the circle or toggles the button. It then
     * restores the previous zoom listener.
     */
    private void finishComponents() {
        if (ldmStartIn) {
            ldmStartIn = false;
            ldm.stop();
        }
        ldm.setLocationListener(null);
        actualMapView.setOnZoomListener(oldZoomListener);
    }

    /**
     * Each layer is null when no option was picked, so these checks let the tool close at the
     * dialog stage without removing anything from the map.
     */
    private void removeGraphicLayers() {
        if (bufferLayer != null) {
            actualMapView.removeLayer(bufferLayer);
        }
        if (pointsLayer != null) {
            actualMapView.removeLayer(pointsLayer);
        }
        if (pointsTextLayer != null) {
            actualMapView.removeLayer(pointsTextLayer);
        }
    }

    /**
     * Shows a single-choice list with the first entry pre-checked. Tapping an entry shows the
     * panel with its label, then adds layers, draws points and starts tracking, in that order:
     * drawing needs pointsLayer, and the location listener writes to bufferLayer. Any exception
     * goes to ExceptionManager, and the finally block dismisses the dialog in every case. Only the
     * label depends on the chosen entry; all options draw the same points.
     */
    private void showInspectOptions() {
        final String[] options = new String[]{"PR001","PR002","PR003","PR004","PR005","PR006","PRD007"};
        final int selected = 0;

        AlertDialog dialogChoice = new AlertDialog.Builder(getContext())
                .setTitle("Escolha a inspecao")
                .setSingleChoiceItems(options, selected, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            inspecaoPainel.setVisibility(View.VISIBLE);
                            inspecaoTitle.setText(options[whichButton]);
                            startGraphicLayers();
                            showInspectPoints();
                            startComponents();
                        } catch (Exception e) {
                            ExceptionManager.manageException("InspectTool", "showInspectOptions", e);
                        } finally {
                            dialog.dismiss();
                        }
                    }
                })
                .setCancelable(true)
                .create();
        dialogChoice.show();
    }

    /**
     * Draws every point with one shared marker, a white circle of size 10 with a gray outline of
     * width 2. Before each graphic is built, the point's list index is written under TAG. Requires
     * startGraphicLayers first, because pointsLayer is null until then.
     */
    private void showInspectPoints() {
        SimpleMarkerSymbol marker = new SimpleMarkerSymbol(Color.WHITE, 10, SimpleMarkerSymbol.STYLE.CIRCLE);
        marker.setOutline(new SimpleLineSymbol(Color.GRAY, 2));

        HashMap<String, Object> attrs = new HashMap<>();
        for (int i = 0; i < points.size(); i++) {
            Point pto = points.get(i);

            attrs.put("TAG", i);
            pointsLayer.addGraphic(new Graphic(pto, marker, attrs));
        }
    }

    /**
     * Forwards uri only while mListener is non-null; onDetach sets it back to null.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * The home item, the Up arrow enabled in onCreateView, closes the tool and reports the item as
     * handled. Every other item falls back to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:

                finishInspectTool();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Registers this tool with the host only when the host is a MapActivity; other hosts skip the
     * registration.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MapActivity) {
            ((MapActivity) context).initTool(this);
        }
    }

    /**
     * Drops the listener reference so the detached fragment no longer forwards to it.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Back runs the same teardown as the Up arrow.
     */
    @Override
    public void onBackPressed() {
        finishInspectTool();
    }

    /**
     * Shared teardown for Up and Back: map layers first, then location and zoom state, then the
     * fragment itself. It runs whether or not an option was picked, because removeGraphicLayers
     * skips layers that are still null.
     */
    public void finishInspectTool() {

        removeGraphicLayers();

        finishComponents();
        finishActualFragment();
    }

    /**
     * Removes this fragment in a committed transaction, then tells MapActivity the tool has
     * finished. getActivity must still return the host here, so this has to run while the fragment
     * is attached.
     */
    private void finishActualFragment() {
        FragmentManager manager = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        ft.remove(this);
        ft.commit();

        ((MapActivity) getActivity()).finishTool();
    }



    /**
     * Vibrates and shows the button only when it changes from hidden to shown. Repeated fixes
     * inside the same circle therefore do not pulse again.
     */
    private void showBtnInspectForm() {
        if (!this.fabInspectForm.isShown()) {
            vibrator.vibrate(50);
            this.fabInspectForm.show();
        }
    }

    /**
     * Hides the button only if it is shown. It is called on every fix whose circle contains no
     * point.
     */
    private void hideBtnInspectForm() {
        if (this.fabInspectForm.isShown()) {
            this.fabInspectForm.hide();
        }
    }




    /* *******************************************************************************************************
    /*      INNER CLASS - LOCATION LISTENER
    /* ******************************************************************************************************/
    private class InspectLocationListener implements LocationListener {
        /**
         * Each fix arrives as longitude and latitude. It is projected from SR_EPSG into
         * SR_WEB_MERCARTOR before it is buffered and compared with the points.
         */
        final SpatialReference SR_WEB_MERCARTOR = SpatialReference.create(102100);
        final SpatialReference SR_EPSG = SpatialReference.create(4326);

        /**
         * False until this listener instance handles its first fix. That fix zooms the map to a 20
         * m buffer around it, and later fixes leave the extent alone. startComponents creates a
         * new listener each time, so the zoom happens once per listener.
         */
        private boolean initialZoom = false;
        /**
         * The last projected fix, null until one arrives. zoomToUser reads it through
         * getActualLocation.
         */
        private Point actualLocation;


        public InspectLocationListener() {

        }

        /**
         * For each fix: clear the old circle, project the location, buffer it by 10 m, zoom on the
         * first fix only, then look for the first point inside the circle. The found index is
         * stored for the form button. When it is 0 or more, the circle is drawn with the IN
         * symbols and the button is shown. Otherwise the button is hidden and the OUT symbols are
         * used. A null fix is ignored and leaves the previous circle on the map.
         */
        @Override
        public void onLocationChanged(Location loc) {

            if (loc != null) {
                // Cleared first, so only the circle of the latest fix stays visible.
                bufferLayer.removeAll();

                // Point takes x then y, so longitude goes first and latitude second.
                Point p = new Point(loc.getLongitude(), loc.getLatitude());
                actualLocation = (Point) GeometryEngine.project(p, SR_EPSG, SR_WEB_MERCARTOR);

                // Radius in meters: a point counts as reached when it lies within this distance of
                // the fix. For example, a point 8 m away is inside the circle and its index is
                // returned, while one 12 m away is not.
                int vlrBuffer = 10;
                Polygon pointBuffer = GeometryEngine.buffer(actualLocation, actualMapView.getSpatialReference(), vlrBuffer, meter);

                SimpleFillSymbol inSymbol = new SimpleFillSymbol(COLOR_MARKER_STRANS_IN, SimpleFillSymbol.STYLE.SOLID);
                inSymbol.setOutline(new SimpleLineSymbol(COLOR_MARKER_IN, 2));

                SimpleFillSymbol outSymbol = new SimpleFillSymbol(COLOR_MARKER_STRANS_OUT, SimpleFillSymbol.STYLE.SOLID);
                outSymbol.setOutline(new SimpleLineSymbol(COLOR_MARKER_OUT, 2));

                if (!initialZoom) {
                    Polygon zoomBuffer = GeometryEngine.buffer(actualLocation, actualMapView.getSpatialReference(), 20, meter);
                    actualMapView.setExtent(zoomBuffer);
                    initialZoom = true;
                }

                // If several points fall inside the circle, the one earlier in points wins. For
                // example, when indices 12 and 13 are both inside, 12 is stored and sent to the
                // form.
                int intPoint = doIntersect(pointBuffer);
                actualIntersectedPointToInspect = intPoint;

                if (intPoint > -1) {
                    bufferLayer.addGraphic(new Graphic(pointBuffer, inSymbol));

                    showBtnInspectForm();
                } else {
                    hideBtnInspectForm();

                    bufferLayer.addGraphic(new Graphic(pointBuffer, outSymbol));
                }
            }
        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        public Point getActualLocation() {
            return actualLocation;
        }

        /**
         * Verifica se a localizacao atual esta dentro da area do ponto e retorna o indice do ponto
         *
         * @param bufferPoint circulo do buffer atual
         * @return indice do primeiro ponto dentro do buffer, ou -1 se nenhum
         */
        private int doIntersect(Polygon bufferPoint) {
            // Scans in list order and returns at the first hit. A miss costs one intersects test
            // for every point before -1 is returned.
            int i = 0;

            for (i = 0; i < points.size(); i++) {

                Point p = points.get(i);
                if (GeometryEngine.intersects(p, bufferPoint, actualMapView.getSpatialReference())) {
                    return i;
                }
            }

            return -1;
        }

    }


    /**
     * Callback type of mListener; onButtonPressed is its only caller in this class.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
