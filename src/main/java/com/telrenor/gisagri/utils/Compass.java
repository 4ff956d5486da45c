package com.telrenor.gisagri.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.view.View;

import com.esri.android.map.MapView;

/**
 * Bússola sobre o mapa. A agulha (ponta vermelha) aponta para o norte do mapa, acompanhando a
 * rotação do MapView; o marcador azul na borda mostra para onde o aparelho está apontado no mapa,
 * lido dos sensores (acelerômetro e magnetômetro). Cada leitura dos sensores redesenha a bússola
 * quando a rotação do mapa ou a direção do aparelho mudaram, então ela acompanha também o mapa
 * girando no modo bússola da localização.
 *
 * Os sensores são registrados enquanto a view está na janela. Sem sensores (ou sem leitura) o
 * marcador não aparece, e a agulha só é atualizada quando a view é redesenhada (ex.: initRotation).
 */
public class Compass extends View implements SensorEventListener {

    /** Tamanho padrão quando o layout não define (wrap_content), em dp. */
    private static final int DEFAULT_SIZE_DP = 48;
    /** Variação mínima, em graus, que causa um redesenho. */
    private static final float MIN_CHANGE = 1f;

    private final MapView mapView;
    private final SensorManager sensorManager;
    private final Sensor accelerometer;
    private final Sensor magnetometer;

    private final float[] gravity = new float[3];
    private final float[] geomagnetic = new float[3];
    private boolean hasGravity = false;
    private boolean hasGeomagnetic = false;

    /** Direção do aparelho em graus a partir do norte, sentido horário; NaN sem leitura. */
    private float azimuth = Float.NaN;
    private float drawnAzimuth = Float.NaN;
    private double drawnMapRotation = Double.NaN;

    private final Paint dialPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint northPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint southPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint headingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public Compass(Context context, AttributeSet attrs, MapView mapView) {
        super(context, attrs);
        this.mapView = mapView;

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) : null;
        magnetometer = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) : null;

        dialPaint.setStyle(Paint.Style.FILL);
        dialPaint.setColor(Color.argb(200, 255, 255, 255));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.argb(160, 60, 60, 60));
        northPaint.setStyle(Paint.Style.FILL);
        northPaint.setColor(Color.rgb(211, 47, 47));
        southPaint.setStyle(Paint.Style.FILL);
        southPaint.setColor(Color.rgb(120, 120, 120));
        headingPaint.setStyle(Paint.Style.FILL);
        headingPaint.setColor(Color.rgb(25, 118, 210));

        setClickable(true);
        setContentDescription("Bússola");
    }

    /**
     * Volta o mapa ao norte para cima (rotação 0) e redesenha a agulha.
     */
    public void initRotation() {
        if (mapView != null) {
            mapView.setRotationAngle(0);
        }
        invalidate();
    }

    /** Rotação do mapa em graus, anti-horário (0 sem mapa). */
    private double getMapRotation() {
        return mapView != null ? mapView.getRotationAngle() : 0;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (sensorManager != null && accelerometer != null && magnetometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
            sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        hasGravity = false;
        hasGeomagnetic = false;
        super.onDetachedFromWindow();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // filtro passa-baixa: suaviza a agulha
            lowPass(event.values, gravity, hasGravity);
            hasGravity = true;
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            lowPass(event.values, geomagnetic, hasGeomagnetic);
            hasGeomagnetic = true;
        } else {
            return;
        }

        if (hasGravity && hasGeomagnetic) {
            float[] rotation = new float[9];
            if (SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
                float[] orientation = new float[3];
                SensorManager.getOrientation(rotation, orientation);
                azimuth = (float) ((Math.toDegrees(orientation[0]) + 360) % 360);
            }
        }

        if (needsRedraw()) {
            invalidate();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private static void lowPass(float[] input, float[] output, boolean initialized) {
        for (int i = 0; i < 3 && i < input.length; i++) {
            output[i] = initialized ? output[i] + 0.25f * (input[i] - output[i]) : input[i];
        }
    }

    private boolean needsRedraw() {
        return angleChanged(getMapRotation(), drawnMapRotation)
                || (Float.isNaN(drawnAzimuth) != Float.isNaN(azimuth))
                || (!Float.isNaN(azimuth) && angleChanged(azimuth, drawnAzimuth));
    }

    private static boolean angleChanged(double a, double b) {
        if (Double.isNaN(b)) return true;
        double diff = Math.abs(a - b) % 360;
        return Math.min(diff, 360 - diff) >= MIN_CHANGE;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (DEFAULT_SIZE_DP * getResources().getDisplayMetrics().density + 0.5f);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        double mapRotation = getMapRotation();
        drawnMapRotation = mapRotation;
        drawnAzimuth = azimuth;

        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = Math.min(width, height) / 2f;
        if (radius <= 0) return;
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;

        borderPaint.setStrokeWidth(Math.max(1f, radius * 0.06f));
        canvas.drawCircle(cx, cy, radius - borderPaint.getStrokeWidth(), dialPaint);
        canvas.drawCircle(cx, cy, radius - borderPaint.getStrokeWidth(), borderPaint);

        // O mapa gira no sentido anti-horário; o norte dele fica a -rotação do topo da tela
        // (o canvas gira no sentido horário).
        float north = (float) -mapRotation;

        canvas.save();
        canvas.rotate(north, cx, cy);
        float needleLength = radius * 0.72f;
        float needleWidth = radius * 0.22f;
        path.reset();
        path.moveTo(cx, cy - needleLength);
        path.lineTo(cx + needleWidth, cy);
        path.lineTo(cx - needleWidth, cy);
        path.close();
        canvas.drawPath(path, northPaint);
        path.reset();
        path.moveTo(cx, cy + needleLength);
        path.lineTo(cx + needleWidth, cy);
        path.lineTo(cx - needleWidth, cy);
        path.close();
        canvas.drawPath(path, southPaint);
        canvas.restore();

        if (!Float.isNaN(azimuth)) {
            // Direção do aparelho medida a partir do norte do mapa
            canvas.save();
            canvas.rotate(north + azimuth, cx, cy);
            float outer = radius - borderPaint.getStrokeWidth();
            float inner = outer - radius * 0.22f;
            float half = radius * 0.12f;
            path.reset();
            path.moveTo(cx, cy - outer);
            path.lineTo(cx + half, cy - inner);
            path.lineTo(cx - half, cy - inner);
            path.close();
            canvas.drawPath(path, headingPaint);
            canvas.restore();
        }
    }
}
