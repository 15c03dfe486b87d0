package com.cyvefen.aTelloPilot;

import android.content.DialogInterface;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.Image;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvefen.Dialogs.BaseDialog;
import com.cyvefen.Dialogs.FileChooserDialog;
import com.cyvefen.Dialogs.ImageSelectDialog;
import com.cyvefen.Dialogs.OrbitDialog;
import com.cyvefen.Dialogs.PanoramaDialog;
import com.cyvefen.Dialogs.TuneDialog;
import com.cyvefen.control.mode.FollowMission;
import com.cyvefen.control.mode.OrbitMission;
import com.cyvefen.control.mode.OrbitMode;
import com.cyvefen.control.mode.ReturnHomeMode;
import com.cyvefen.control.mode.TargetSequenceMission;
import com.cyvefen.controller.BaseController;
import com.cyvefen.controller.BleRemoteController;
import com.cyvefen.controller.ControlStickController;
import com.cyvefen.controller.GamepadController;
import com.cyvefen.d.overlay.TldTracker;
import com.cyvefen.d.tracking.FaceTracker;
import com.cyvefen.drone.Command;
import com.cyvefen.drone.DroneLink;
import com.cyvefen.flight.map.FlightModeController;
import com.cyvefen.flight.panorama.PanoramaController;
import com.cyvefen.geometry.Body;
import com.cyvefen.geometry.PathStore;
import com.cyvefen.geometry.Pose;
import com.cyvefen.geometry.TrackingConfig;
import com.cyvefen.geometry.Vector3;
import com.cyvefen.geometry.Vector32;
import com.cyvefen.map.FlightTrack;
import com.cyvefen.map.MapFragment;
import com.cyvefen.osd.AttitudeIndicator;
import com.cyvefen.osd.CompassIndicator;
import com.cyvefen.tracking.TrackingController;
import com.cyvefen.utils.AppLogger;

import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.Sprite;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.font.Font;
import org.andengine.ui.activity.BaseGameActivity;

/**
 * Flight screen. It creates the drone link of the configured channel with this screen's handler,
 * shows what the link reports, flies with two on-screen sticks in the AndEngine scene or with a
 * gamepad / BLE stick, and sends the sticks and flags on a periodic control tick. Channels follow
 * DroneLink.setTargets: 0 yaw, 1 roll, 2 pitch, 3 throttle. The map and the autopilot modes
 * (tracking controllers) draw on the overlay, take the telemetry and fly through the same channels.
 */
public class ActivityMultiWiiController extends BaseGameActivity implements BaseController.Listener {
    private static final int TICK_MS = 20;
    /** buildCommand control flag of the fast speed mode. */
    private static final int FLAG_FAST = 1 << 5;
    private static final int[] SIGNAL_ICONS = {R.drawable.bb_icn_wifi1_48, R.drawable.bb_icn_wifi2_48,
            R.drawable.bb_icn_wifi3_48, R.drawable.bb_icn_wifi4_48};

    private WiFiConApp app;
    private Settings cfg;
    private DroneLink link;
    private VideoController video;
    private SoundManager sound;
    private BaseController controller;
    /** The dialog that gets the controller input while it is open. */
    private BaseDialog dialog;
    /** 0: yaw (x) and throttle (y), 1: roll (x) and pitch (y). */
    private final Joystick[] sticks = new Joystick[2];
    private AttitudeIndicator attitude;
    private CompassIndicator compass;
    private ImageToggle takeOffButton, photoButton, recordButton, tuneButton;
    private TextView textState, textTelemetry, textStatus;
    private ImageView imageSignal;
    private int cycles, controlFlags, changedFlags, lastButtons, batteryStatus, battery;
    private float height, pitch;
    private boolean flying;

    // ---- autopilot: the map and the tracking controller that flies (a mode) ----
    /** Views of the autopilot dialog, in the order of R.array.config_stick_functions_autopilot (less Stop). */
    private static final int[] AUTOPILOT_VIEWS = {R.id.imageOrbit, R.id.imagePanorama, R.id.imageFollow,
            R.id.imageRoute, R.id.imageHome, R.id.imageOrbitMode};
    private GraphicOverlay overlay;
    private FlightModeController map;
    /** The current tracking controller, fed with telemetry and the link's commands; null: the pilot flies. */
    private TrackingController tracker;
    /** Home (the take-off point) first, then points of interest; drawn as pins on the map. */
    private final PathStore markers = new PathStore();
    /** The latest telemetry from the drone. */
    private Body telemetry;
    private ImageToggle autopilotButton;

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2: onCommand((Command) msg.obj); break;
                case 3: textState.setText(getResources().getStringArray(R.array.flight_link_states)[msg.arg1]); break;
                // path of a finished file (raw video, MP4 recording, flight log)
                case 4: textStatus.setText((String) msg.obj); break;
            }
        }
    };

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            cycles++;
            // no flip direction in bits 24-27 of the actions: the flip code table is blank
            onCommand(link.buildAction(cycles, 0));
            onCommand(link.buildControl(cycles, 0));
            onCommand(link.buildCommand(0, controlFlags, changedFlags));
            changedFlags = 0;
            handler.postDelayed(this, TICK_MS);
        }
    };

    // Flight map: the phone's location fixes, at the drone's height, become track points (titled,
    // so that each gets a marker); the track is written as KML when the screen closes.
    private FlightTrack track;
    private MapFragment mapFragment;
    private LocationManager locations;
    private final LocationListener fixes = new LocationListener() {
        @Override
        public void onLocationChanged(Location fix) {
            mapFragment.addPoint(new FlightTrack.TrackPoint(fix.getLatitude(), fix.getLongitude(),
                    (int) height, String.format("%.1f m", height)));
        }
    };

    // The pilot's heading: the phone's compass azimuth (degrees, 0 north, positive towards east), carried to the
    // tracking controller in the telemetry's radius field, which OrbitMode follows.
    private SensorManager sensors;
    private float pilotHeading;
    private final SensorEventListener compassListener = new SensorEventListener() {
        private final float[] rotation = new float[9], angles = new float[3];

        @Override
        public void onSensorChanged(SensorEvent event) {
            SensorManager.getRotationMatrixFromVector(rotation, event.values);
            SensorManager.getOrientation(rotation, angles);
            pilotHeading = (float) Math.toDegrees(angles[0]);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (WiFiConApp) getApplication();
        cfg = app.getConfig();
        setContentView(R.layout.main_flight_view);
        textState = (TextView) findViewById(R.id.textState);
        textTelemetry = (TextView) findViewById(R.id.textTelemetry);
        textStatus = (TextView) findViewById(R.id.textStatus);
        imageSignal = (ImageView) findViewById(R.id.imageSignal);
        takeOffButton = new ImageToggle(this, R.id.buttonTakeOff, R.drawable.fn_blank_gray_64, R.drawable.fn_blank_green_64, 100, true);
        takeOffButton.addImageResources(R.drawable.fn_landing_48);
        photoButton = new ImageToggle(this, R.id.buttonPhoto, R.drawable.fn_blank_gray_64, R.drawable.fn_blank_green_64, 100, true);
        recordButton = new ImageToggle(this, R.id.buttonRecord, R.drawable.fn_blank_gray_64, R.drawable.fn_blank_green_64, true);
        tuneButton = new ImageToggle(this, R.id.buttonTune, R.drawable.fn_blank_gray_64, R.drawable.fn_blank_green_64, 100, true);
        video = (VideoController) findViewById(R.id.videoView);

        link = app.getManager().createController(app, handler);

        // the map is attached before its view is made, which is when it asks for the map
        track = new FlightTrack(this);
        mapFragment = new MapFragment();
        mapFragment.attach(this, track);
        getSupportFragmentManager().beginTransaction().add(R.id.mapView, mapFragment).commit();
        locations = (LocationManager) getSystemService(LOCATION_SERVICE);
        locations.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, fixes);
        sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
        sensors.registerListener(compassListener, sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR),
                SensorManager.SENSOR_DELAY_UI);

        // the HUD: a stick area over each ball background, the attitude and compass widgets
        Scene scene = new Scene();
        getEngine().setScene(scene);
        SpriteAtlas atlas = new SpriteAtlas(this, getEngine());
        Font font = new Font();
        String[] axis = getResources().getStringArray(R.array.config_axis);
        DisplayMetrics screen = getResources().getDisplayMetrics();
        final int side = Math.min(screen.widthPixels, screen.heightPixels) / 3;
        for (int i = 0; i < 2; i++) {
            final int stick = i;
            int left = i == 0 ? 0 : screen.widthPixels - side, top = screen.heightPixels - side;
            scene.attachChild(new Sprite(left, top, atlas.getSprite(i + 1).region, getEngine().getVertexBufferObjectManager()));
            sticks[i] = new Joystick(left, top, side, side, axis[i == 0 ? 3 : 2], axis[i == 0 ? 0 : 1]);
            sticks[i].attachTo(getEngine(), scene, null, null, font);
            sticks[i].setTouchListener(new Joystick.TouchListener() {
                @Override
                public boolean onTouch(TouchEvent event, float x, float y) {
                    if (event.getAction() == MotionEvent.ACTION_UP)
                        setStick(stick, 500, 500);
                    else
                        setStick(stick, (int) (x * 1000 / side), (int) (y * 1000 / side));
                    return true;
                }
            });
            setStick(i, 500, 500);
        }
        attitude = new AttitudeIndicator(this, font, screen.widthPixels / 2 - 150, 0, 0);
        attitude.attach(scene, true);
        compass = new CompassIndicator(this, font, screen.widthPixels / 2, 0, 0);
        compass.attach(scene, true);

        sound = new SoundManager(this);
        sound.setEnabled(cfg.flagT);

        // a BLE pad when one is chosen in the Controller tab, else any gamepad
        String pad = app.getManager().getSsid();
        if (pad == null)
            controller = new GamepadController(this);
        else if (cfg.radioStickMode == 1)
            controller = new ControlStickController(this, pad);
        else
            controller = new BleRemoteController(this, pad);
        controller.attach(true, this);
        controller.start();

        // the map on the overlay; it takes the mini map rect once the layout has placed it
        overlay = (GraphicOverlay) findViewById(R.id.overlayFlight);
        autopilotButton = new ImageToggle(this, R.id.buttonAutopilot, R.drawable.fn_blank_gray_64, R.drawable.fn_blank_green_64, true);
        map = new FlightModeController(app, overlay, trackingListener);
        map.handleEvent(10, markers.getPoints());
        final View miniMap = findViewById(R.id.viewMiniMap);
        miniMap.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                miniMap.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                Rect r = new Rect();
                miniMap.getGlobalVisibleRect(r);
                map.handleEvent(7, r);
                map.start();
            }
        });

        // vision: the decoded video frames go to the tracking controller that flies (object / face follow)
        video.setOnVideoListener(new VideoController.VideoListener() {
            @Override
            public void onFrame(Image frame) {
                TrackingController t = tracker;
                if (t != null)
                    t.processFrame(frame);
            }

            @Override
            public void onSize(int width, int height) {
            }

            @Override
            public void onStatus(int status) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(WiFiConApp.getImmersiveFlags());
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                getWindow().getDecorView().setSystemUiVisibility(WiFiConApp.getImmersiveFlags());
            }
        });
        video.connect();
        link.connect();
        handler.post(tick);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(tick);
        video.disconnect();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        locations.removeUpdates(fixes);
        sensors.unregisterListener(compassListener);
        track.exportKml(System.currentTimeMillis());

        stopMode();
        map.stop();
        link.stop();
        video.stopVideo();
        controller.stop();
        sound.release();
        attitude.release();
        // keeps what the tune dialog changed
        app.getManager().saveDefault();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return controller.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return controller.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return controller.onGenericMotion(event) || super.onGenericMotionEvent(event);
    }

    @Override
    public void onConnectionChanged(int event, String name) {
        textStatus.setText(name + ": " + getResources().getStringArray(R.array.flight_link_states)[event]);
    }

    /** Axes -1..1 (y down), buttons as the controllers lay them out (bit 0 X, 1 Y, 2 A, 3 B, 4-7 L1 R1 L2 R2, ...). */
    @Override
    public void onInputState(float aileron, float elevator, float rudder, float throttle, int buttons) {
        if (dialog != null) {
            dialog.handleInput(aileron, elevator, rudder, throttle, buttons, buttons);
        } else {
            setStick(0, (int) (500 + rudder * 500), (int) (500 + throttle * 500));
            setStick(1, (int) (500 + aileron * 500), (int) (500 + elevator * 500));
            // A function runs when its button goes down while exactly its shift button (or none)
            // is held. The low nibble is the position in R.array.config_buttons (n: bit n-1), the
            // high nibble in R.array.config_shift_buttons (n: bit n+3, L1 R1 L2 R2).
            for (int f = 0; f < cfg.channelValues.length; f++) {
                int map = cfg.channelValues[f];
                if ((map & 0xF) == 0)
                    continue;
                int button = 1 << ((map & 0xF) - 1), shift = (map >> 4) == 0 ? 0 : 1 << ((map >> 4) + 3);
                if ((buttons & button) != 0 && (lastButtons & button) == 0 && (buttons & 0xF0 & ~button) == shift)
                    runFunction(f);
            }
        }
        lastButtons = buttons;
    }

    /** Runs function f of R.array.config_stick_functions. */
    private void runFunction(int f) {
        switch (f) {
            case 0: takeOff(); break;
            case 1: land(); break;
            case 2: onClickPhoto(null); break;
            case 3: onClickRecord(null); break;
            case 5:
                controlFlags ^= FLAG_FAST;
                changedFlags |= FLAG_FAST;
                break;
            // after the 8 entries of config_stick_functions: config_stick_functions_autopilot
            case 8: case 9: case 10: case 11: case 12: runAutopilot(f - 8); break;
            case 13: stopMode(); break;
            case 14: runAutopilot(5); break;
        }
    }

    /** Moves stick i to x, y (0..1000, y down) and sets its two channels through the curve. */
    private void setStick(int i, int x, int y) {
        sticks[i].moveDot(x, y);
        link.setChannel(i == 0 ? 0 : 1, true, x);
        link.setChannel(i == 0 ? 3 : 2, true, 1000 - y);
    }

    private void takeOff() {
        link.takeOff();
        link.setChannel(8, false, 1000);
    }

    private void land() {
        link.land(0);
        link.setChannel(8, false, 0);
    }

    public void onClickTakeOff(View v) {
        takeOffButton.toggle();
        if (flying)
            land();
        else
            takeOff();
    }

    public void onClickPhoto(View v) {
        photoButton.toggle();
        link.takePhoto();
    }

    /** Raw H.264 from the link when the settings ask for it, else MP4 from the video view. */
    public void onClickRecord(View v) {
        if (!recordButton.isChecked()) {
            String path = app.getVideoDir() + "/" + AppLogger.fileNameTimestamp();
            if (link.startRecording(path + ".h264") || video.startRecording(path + ".mp4", handler, 4))
                recordButton.toggle();
        } else {
            if (!link.stopRecording())
                video.stopRecording();
            recordButton.toggle();
        }
    }

    public void onClickTune(View v) {
        tuneButton.toggle();
        TuneDialog tune = new TuneDialog(this, 0);
        tune.setCallbacks(link, cfg);
        openDialog(tune, null);
    }

    /** Shows d with the controller input going to it; done runs when it is dismissed. */
    private void openDialog(BaseDialog d, final Runnable done) {
        d.setOwnerActivity(this);
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface di) {
                dialog = null;
                if (done != null)
                    done.run();
            }
        });
        dialog = d;
        d.show();
    }

    private void onCommand(Command c) {
        if (c == null)
            return;
        // first to the mode, which may rename a file that it asked for (file done)
        if (tracker != null)
            tracker.onFlightData(c);
        switch (c.getType()) {
            case 4: textStatus.setText(((Command.LabelCommand) c).label); break;
            case 6: pitch = ((Command.ScaleCommand) c).scale; showTelemetry(); break;
            case 7: {
                Body sensor = ((Command.SensorCommand) c).sensor;
                Vector3 o = sensor.getOrientation();
                attitude.setAttitude(o.x, o.y);
                compass.setHeading(o.z);
                // the link's bodies carry no vertical vector and 0 as radius: the radius is the pilot's heading
                telemetry = new Body(sensor.getPosition(), sensor.getForward(), sensor.getLateral(), new Vector32(), o, pilotHeading);
                map.onTelemetry(telemetry);
                if (tracker != null)
                    tracker.onTelemetry(telemetry);
                break;
            }
            case 8: {
                // battery status 1 low, 2 critically low: sound 1 or 3, once when it changes
                int status = ((Command.TripleByteCommand) c).second;
                if (status != batteryStatus && status > 0)
                    sound.play(status == 1 ? 1 : 3);
                batteryStatus = status;
                break;
            }
            // the toggles that buildCommand says to keep
            case 12: controlFlags &= ((Command.ByteIntCommand) c).param; break;
            case 13: imageSignal.setImageResource(SIGNAL_ICONS[((Command.SignalCommand) c).level]); break;
            case 14: startVideo((Command.VideoCommand) c); break;
            case 17: height = ((Command.FloatCommand) c).value; showTelemetry(); break;
            case 18: textStatus.setText(((Command.StringCommand) c).text); break;
            case 19: {
                Command.IndexedCommand ic = (Command.IndexedCommand) c;
                if (ic.index == 1 || ic.index == 2) { // airborne, landed
                    flying = ic.index == 1;
                    if (flying && telemetry != null) { // the take-off point is home
                        markers.clear();
                        markers.add(telemetry, 0, 0);
                    }
                    takeOffButton.setImageIndex(flying ? 1 : 0);
                    sound.play(flying ? 4 : 5);
                } else if (ic.index == 3) { // file progress
                    textStatus.setText(ic.data + "%");
                } else if (ic.index == 4) { // file done
                    textStatus.setText((String) ic.data);
                }
                break;
            }
            case 21: battery = ((Command.IntCommand) c).number / 100; showTelemetry(); break;
        }
    }

    private void showTelemetry() {
        textTelemetry.setText(String.format("%d%%  %.1f m  %.0f°", battery, height, pitch));
    }

    /** The drone reports its stream: the decoder's queue goes to the link and the decoder starts. */
    private void startVideo(Command.VideoCommand c) {
        video.sendCommand(c.codec, c.extra, 0);
        link.setListener(video.getVideoQueue());
        video.startStreaming(false, cfg.flagR ? 0x20000000 : 0);
    }

    // ---- autopilot ----

    /** What the tracking controller sends back: sticks into the link's channels, events into its actions. */
    private final TrackingController.TrackingListener trackingListener = new TrackingController.TrackingListener() {
        /** -1..1 from the controller's own thread; a negative throttle climbs. flag: the axes that it drives
         *  (bit 0 roll, 1 pitch, 2 yaw, 3 throttle; 0, as the autopilot sends it: all); the pilot keeps the others. */
        @Override
        public void onTrackingUpdate(float roll, float pitch, float yaw, float throttle, int flag) {
            if (flag == 0 || (flag & 4) != 0)
                link.setChannel(0, false, (int) (500 + yaw * 500));
            if (flag == 0 || (flag & 1) != 0)
                link.setChannel(1, false, (int) (500 + roll * 500));
            if (flag == 0 || (flag & 2) != 0)
                link.setChannel(2, false, (int) (500 + pitch * 500));
            if (flag == 0 || (flag & 8) != 0)
                link.setChannel(3, false, (int) (500 - throttle * 500));
        }

        /** Inactive (stopped, target lost, face unlocked): the sticks that it drove rest in the centre. */
        @Override
        public void onTrackingChanged(final boolean active) {
            if (!active)
                onTrackingUpdate(0, 0, 0, 0, 0);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    autopilotButton.setChecked(active);
                }
            });
        }

        /** Waypoint flags: 1 photo, 2 video (data 1 start, 0 stop); take-off, landing; complete. 16 (flip) is not
         *  sent: the flip code table is blank. */
        @Override
        public void onEvent(final int id, final Object data) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if ((id & 0x10000000) != 0) {
                        takeOff();
                    } else if ((id & 0x20000000) != 0) {
                        land();
                    } else if (id == 0x40000000) {
                        stopMode();
                    } else {
                        if ((id & 1) != 0)
                            onClickPhoto(null);
                        if ((id & 2) != 0 && recordButton.isChecked() != ((Integer) data == 1))
                            onClickRecord(null);
                    }
                }
            });
        }
    };

    /** Stops the mode that flies, else offers the modes. */
    public void onClickAutopilot(View v) {
        if (tracker != null) {
            stopMode();
            return;
        }
        final ImageSelectDialog modes = new ImageSelectDialog(this, R.layout.dialog_autopilot);
        openDialog(modes, new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < AUTOPILOT_VIEWS.length; i++)
                    if (AUTOPILOT_VIEWS[i] == modes.getResult())
                        runAutopilot(i);
                runVision(modes.getResult());
            }
        });
    }

    /** Entry i of AUTOPILOT_VIEWS: orbit, panorama, follow, route, return home, orbit at the pilot's heading. */
    private void runAutopilot(int i) {
        stopMode();
        if (telemetry == null)
            return;
        switch (i) {
            case 0: {
                // around the last marker at the present distance, else at a chosen radius ahead
                final OrbitMission orbit = new OrbitMission(app, overlay, trackingListener);
                final boolean poi = markers.size() > 0;
                final OrbitDialog d = new OrbitDialog(this, 0);
                d.configure(poi ? OrbitDialog.OrbitRadiusMode.LOCK_RADIUS : OrbitDialog.OrbitRadiusMode.FREE_RADIUS,
                        (Float) orbit.getValue(2), TrackingConfig.Side.INNER, poi ? markers.evaluate(telemetry) : (Float) orbit.getValue(4));
                openDialog(d, new Runnable() {
                    @Override
                    public void run() {
                        if (d.isCancelled())
                            return;
                        float r = d.getRadius(), h = telemetry.getHeadingRadians();
                        orbit.handleEvent(5, poi ? markers.getLastValid().getPosition()
                                : new Vector32(telemetry.getX() + r * (float) Math.sin(h), telemetry.getY() + r * (float) Math.cos(h), 0));
                        orbit.handleEvent(3, r);
                        orbit.handleEvent(1, d.getSpeed());
                        orbit.handleEvent(6, d.getDirection());
                        orbit.handleEvent(7, d.isModeEnabled());
                        startMode(orbit);
                    }
                });
                break;
            }
            case 1: {
                final PanoramaDialog d = new PanoramaDialog(this, 0);
                d.configure(PanoramaDialog.PanoramaMode.RUN, 0);
                openDialog(d, new Runnable() {
                    @Override
                    public void run() {
                        if (d.isCancelled())
                            return;
                        PanoramaController panorama = new PanoramaController(app, overlay, trackingListener);
                        panorama.handleEvent(1, d.getCuts());
                        startMode(panorama);
                    }
                });
                break;
            }
            case 2: {
                // to each point touched on the map
                FollowMission follow = new FollowMission(app, overlay, trackingListener);
                follow.handleEvent(1, map.getValue(9));
                follow.handleEvent(2, true);
                startMode(follow);
                break;
            }
            case 3: {
                // a plan from the Plan folder, kept as the mission file
                final FileChooserDialog chooser = new FileChooserDialog(this, "Route", false, app.getPlanDir());
                chooser.createDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface di) {
                        if (chooser.getSelectedPath() == null)
                            return;
                        cfg.missionFile = chooser.getSelectedPath();
                        TargetSequenceMission mission = new TargetSequenceMission(app, overlay, trackingListener);
                        mission.handleEvent(1, map.getValue(8));
                        mission.onTelemetry(telemetry); // the plan's origin: where the drone is now
                        mission.handleEvent(2, cfg.missionFile);
                        mission.handleEvent(4, true);
                        startMode(mission);
                    }
                });
                break;
            }
            case 4: {
                // to the take-off point, first up to the homing altitude (0: at the present height)
                Pose home = markers.getFirst();
                if (home == null)
                    return;
                ReturnHomeMode back = new ReturnHomeMode(app, overlay, trackingListener);
                back.handleEvent(1, new Vector32(home.getX(), home.getY(), cfg.homingAltitude));
                startMode(back);
                break;
            }
            case 5: {
                // round the take-off point at the present distance, on the side that the pilot faces
                Pose home = markers.getFirst();
                if (home == null)
                    return;
                OrbitMode orbit = new OrbitMode(app, overlay, trackingListener);
                orbit.handleEvent(5, home.getPosition());
                orbit.handleEvent(3, Pose.distance(home, telemetry));
                startMode(orbit);
                break;
            }
        }
    }

    private void startMode(TrackingController t) {
        tracker = t;
        t.start();
    }

    /** Back to the pilot: the mode's last setpoint centres the sticks, and the map takes no more targets. */
    private void stopMode() {
        if (tracker != null)
            tracker.stop();
        tracker = null;
        map.handleEvent(1, false);
    }

    /** Fewer metres per grid cell. */
    public void onClickZoomIn(View v) {
        map.handleEvent(3, null);
        v.setEnabled(map.handleEvent(2, null) == 1);
        findViewById(R.id.buttonZoomOut).setEnabled(true);
    }

    public void onClickZoomOut(View v) {
        map.handleEvent(5, null);
        v.setEnabled(map.handleEvent(4, null) == 1);
        findViewById(R.id.buttonZoomIn).setEnabled(true);
    }

    // ---- vision: follow a box drawn on the video or a tapped face, with Settings' video processing on ----

    /** The autopilot dialog's object and face entries; the face tracker turns towards the face (mode 1: yaw). */
    private void runVision(int view) {
        if (!cfg.flagV)
            return;
        if (view == R.id.imageObject) {
            startMode(new TldTracker(app, overlay, trackingListener));
        } else if (view == R.id.imageFace) {
            FaceTracker face = new FaceTracker(app, overlay, trackingListener);
            face.setMode(1);
            startMode(face);
        }
    }
}
