/*
 * Draws a translucent gamepad overlay and turns multitouch input into a 16-bit button mask, two
 * stick axis pairs and two trigger values, which send() passes to a native method only when one of
 * them changes. Each control keeps its position as fractions of view width and height and its size
 * as a fraction of view height. The layout is stored as JSON in shared preferences: the
 * constructor calls load(), and setEditing(false) calls save(). On every touch event the pressed
 * and dpad state of all controls is rebuilt from the current pointers, while a stick latches the
 * pointer that landed on it and tracks it relative to the landing point. In edit mode touches
 * select, drag and pinch-resize controls instead, a connected gamepad can hide the overlay, and
 * buttons set through setExternalButtons are OR'd into every state that is sent.
 */
package com.galrador.recomp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** Translucent on-screen controls. The view only edits state and hands it to native code. */
public final class TouchControlsView extends View {
    private static final String PREFS = "galrador_controls";
    /**
     * load() ignores a stored layout whose layout_version differs from this, so raising it drops
     * saved positions and sizes in favour of the defaults.
     */
    private static final int LAYOUT_VERSION = 3;

    /* Button bits passed to nativeSetTouchState. */
    static final int DPAD_UP = 1 << 0;
    static final int DPAD_DOWN = 1 << 1;
    static final int DPAD_LEFT = 1 << 2;
    static final int DPAD_RIGHT = 1 << 3;
    static final int START = 1 << 4;
    static final int BACK = 1 << 5;
    static final int LTHUMB = 1 << 6;
    static final int RTHUMB = 1 << 7;
    static final int LB = 1 << 8;
    static final int RB = 1 << 9;
    /**
     * Every mask fits in the low 16 bits, the same range setExternalButtons keeps with its 0xffff
     * mask.
     */
    static final int A = 1 << 12;
    static final int B = 1 << 13;
    static final int X = 1 << 14;
    static final int Y = 1 << 15;

    /**
     * The type chooses hit shape, drawing and input meaning: BUTTON adds its mask, STICK gives
     * axes, DPAD gives direction bits, PEDAL drives a trigger at full value, and MENU enters edit
     * mode when a finger lifts over it.
     */
    private static final int BUTTON = 0;
    private static final int STICK = 1;
    private static final int DPAD = 2;
    private static final int PEDAL = 3;
    private static final int MENU = 4;
    /**
     * Only pedals use these; send() treats any pressed pedal that is not TRIGGER_LEFT as the right
     * trigger.
     */
    private static final int TRIGGER_NONE = 0;
    private static final int TRIGGER_LEFT = 1;
    private static final int TRIGGER_RIGHT = 2;

    interface Host { void onEditModeChanged(boolean editing); }

    /**
     * Combines a fixed definition, default layout values, the live layout (x, y, size, visible)
     * and per-gesture input state: pointer is the id of the finger holding a stick or -1, origin
     * is where that finger landed, knobX and knobY lie within the unit circle, and dpad holds
     * direction bits.
     */
    static final class Control {
        final String id; final int type; final String label, hint; final int mask, trigger, color;
        final float defX, defY, defSize; final boolean defVisible;
        float x, y, size; boolean visible;
        int pointer = -1; boolean pressed; float knobX, knobY, originX, originY; int dpad;
        Control(String id, int type, String label, String hint, int mask, int trigger,
                int color, float x, float y, float size, boolean visible) {
            this.id = id; this.type = type; this.label = label; this.hint = hint; this.mask = mask; this.trigger = trigger;
            // The position, size and visibility passed in become the defaults, and reset() copies
            // them into the live layout.
            this.color = color; this.defX = x; this.defY = y; this.defSize = size; this.defVisible = visible; reset();
        }
        void reset() { this.x = defX; this.y = defY; this.size = defSize; this.visible = defVisible; }
    }

    private final SharedPreferences prefs;
    private final List<Control> controls = new ArrayList<>();
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG), stroke = new Paint(Paint.ANTI_ALIAS_FLAG),
            text = new Paint(Paint.ANTI_ALIAS_FLAG), dashed = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF(); private final Path arrowPath = new Path();
    private Host host; private boolean editing; private boolean hiddenByGamepad; private Control selected;
    private float dragDX, dragDY, pinchStart, sizeAtPinch;
    private int externalButtons; private int lastButtons = -1, lastLX, lastLY, lastRX, lastRY, lastLT = -1, lastRT = -1;
    private long lastDrawInvalidateMs;
    float opacity = .75f; boolean haptics = true, hideWithGamepad = true;

    public TouchControlsView(Context c) {
        super(c); prefs = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        setClickable(true); setFocusable(false); setFocusableInTouchMode(false); setHapticFeedbackEnabled(true);
        text.setTypeface(Typeface.DEFAULT_BOLD); text.setTextAlign(Paint.Align.CENTER);
        stroke.setStyle(Paint.Style.STROKE); dashed.setStyle(Paint.Style.STROKE);
        dashed.setPathEffect(new DashPathEffect(new float[]{14, 10}, 0));
        createControls(); load();
    }
    void setHost(Host h) { host = h; }

    private void createControls() {
        // Colours are ARGB, and drawControl compares a button's colour with this base value to
        // give base-coloured buttons a light rim.
        int base = 0xff2a3440, green = 0xff2e7d32, red = 0xffc62828, blue = 0xff1556c0, gold = 0xfff9a825,
                darkRed = 0xff6b2323, darkGreen = 0xff1e5e3a;
        add(new Control("ls", STICK, "", "MOVE", 0, TRIGGER_NONE, base, .18f, .64f, .19f, true));
        add(new Control("dpad", DPAD, "", "", 0, TRIGGER_NONE, base, .113f, .38f, .22f, true));
        add(new Control("lb", BUTTON, "LB", "SKILL", LB, TRIGGER_NONE, base, .14f, .20f, .12f, true));
        add(new Control("lt", PEDAL, "LT", "ADS", 0, TRIGGER_LEFT, darkRed, .035f, .20f, .20f, true));
        add(new Control("rt", PEDAL, "RT", "FIRE", 0, TRIGGER_RIGHT, darkGreen, .965f, .20f, .20f, true));
        add(new Control("a", BUTTON, "A", "JUMP", A, TRIGGER_NONE, green, .80f, .55f, .12f, true));
        add(new Control("b", BUTTON, "B", "CROUCH", B, TRIGGER_NONE, red, .89f, .46f, .12f, true));
        add(new Control("x", BUTTON, "X", "USE", X, TRIGGER_NONE, blue, .71f, .46f, .12f, true));
        add(new Control("y", BUTTON, "Y", "SWAP", Y, TRIGGER_NONE, gold, .80f, .37f, .12f, true));
        add(new Control("rb", BUTTON, "RB", "GRENADE", RB, TRIGGER_NONE, base, .86f, .20f, .12f, true));
        add(new Control("back", BUTTON, "BACK", "ECHO", BACK, TRIGGER_NONE, base, .37f, .12f, .11f, true));
        // menuControl() finds this gear by its MENU type, and toggleSelectedVisible never hides
        // it.
        add(new Control("menu", MENU, "⚙", "", 0, TRIGGER_NONE, base, .50f, .12f, .10f, true));
        add(new Control("start", BUTTON, "START", "PAUSE", START, TRIGGER_NONE, base, .63f, .12f, .11f, true));
        add(new Control("rs", STICK, "", "AIM", 0, TRIGGER_NONE, base, .80f, .78f, .19f, true));
        add(new Control("l3", BUTTON, "L3", "SPRINT", LTHUMB, TRIGGER_NONE, base, .33f, .86f, .11f, true));
        add(new Control("r3", BUTTON, "R3", "MELEE", RTHUMB, TRIGGER_NONE, base, .65f, .86f, .11f, true));
    }
    private void add(Control c) { controls.add(c); }

    private void load() {
        // These settings are read even when the layout version does not match; only the
        // per-control layout below depends on the version.
        opacity = prefs.getFloat("opacity", opacity); haptics = prefs.getBoolean("haptics", haptics);
        hideWithGamepad = prefs.getBoolean("hide_with_gamepad", hideWithGamepad);
        if (prefs.getInt("layout_version", 0) != LAYOUT_VERSION) return;
        String json = prefs.getString("layout", null); if (json == null) return;
        try {
            // A malformed string throws here before any control changes, so all controls keep
            // their defaults; the opt reads below do not throw.
            JSONObject o = new JSONObject(json);
            for (Control c : controls) {
                JSONObject e = o.optJSONObject(c.id); if (e == null) continue;
                // A missing key keeps the default, and values are clamped to the ranges that
                // dragging and resizing enforce: 0..1 for position and .06 to .80 for size.
                c.x = clamp((float) e.optDouble("x", c.defX), 0f, 1f);
                c.y = clamp((float) e.optDouble("y", c.defY), 0f, 1f);
                c.size = clamp((float) e.optDouble("s", c.defSize), .06f, .80f);
                c.visible = e.optBoolean("v", c.defVisible);
            }
        } catch (JSONException ignored) {}
    }

    void save() {
        JSONObject o = new JSONObject();
        try {
            // JSONObject.put rejects NaN and infinite doubles by throwing, and then nothing at all
            // is written.
            for (Control c : controls) o.put(c.id, new JSONObject().put("x", c.x).put("y", c.y)
                .put("s", c.size).put("v", c.visible));
        } catch (JSONException e) { return; }
        prefs.edit().putString("layout", o.toString()).putInt("layout_version", LAYOUT_VERSION)
            .putFloat("opacity", opacity).putBoolean("haptics", haptics)
            .putBoolean("hide_with_gamepad", hideWithGamepad).apply();
    }
    /**
     * Only the in-memory layout is reset; the defaults reach storage on the next save().
     */
    void resetLayout() { for (Control c : controls) c.reset(); selected = null; invalidate(); }
    boolean isEditing() { return editing; }
    void setEditing(boolean value) {
        // The early return prevents a repeated save and host callback. editing is set before
        // releaseAll, so the state that releaseAll sends while entering edit mode holds only
        // external buttons.
        if (editing == value) return; editing = value; selected = null; releaseAll();
        if (!value) save(); if (host != null) host.onEditModeChanged(value); invalidate();
    }
    Control selected() { return selected; }
    void resizeSelected(float factor) {
        // Resizing scales the size and clamps it, for example .12 × 1.25 = .15, while .70 × 1.25
        // is capped at .80.
        if (selected != null) { selected.size = clamp(selected.size * factor, .06f, .80f); invalidate(); }
    }
    void toggleSelectedVisible() {
        // The menu cannot be hidden, and hidden controls are skipped by hitAny outside edit mode,
        // so edit mode always stays reachable by touch.
        if (selected != null && selected.type != MENU) { selected.visible = !selected.visible; invalidate(); }
    }

    void onGamepadActive() {
        // releaseAll runs with hiddenByGamepad already set, so it sends no touch state, only
        // external buttons.
        if (hideWithGamepad && !hiddenByGamepad && !editing) { hiddenByGamepad = true; releaseAll(); invalidate(); }
    }
    void onGamepadGone() { if (hiddenByGamepad) { hiddenByGamepad = false; invalidate(); } }
    /**
     * An unchanged value returns without a native call; otherwise send() merges the value with
     * touch buttons, even while the overlay is hidden or in edit mode.
     */
    void setExternalButtons(int buttons) { buttons &= 0xffff; if (externalButtons == buttons) return; externalButtons = buttons; send(); }
    /**
     * External buttons are cleared before releaseAll sends, so the native side sees nothing held
     * while the host is paused.
     */
    void onHostPause() { externalButtons = 0; releaseAll(); }
    void onHostResume() { invalidate(); }

    @Override public boolean onTouchEvent(MotionEvent e) {
        if (editing) return editTouch(e);
        // A new first touch while hidden shows the overlay again but is consumed, so controls
        // respond only from the next gesture.
        if (hiddenByGamepad) { if (e.getActionMasked() == MotionEvent.ACTION_DOWN) { hiddenByGamepad = false; invalidate(); } return true; }
        int action = e.getActionMasked(); if (action == MotionEvent.ACTION_CANCEL) { releaseAll(); return true; }
        // A first touch that misses every control is not claimed by this overlay.
        if (action == MotionEvent.ACTION_DOWN && hitAny(e.getX(), e.getY()) == null) return false;
        // The lifting pointer is still present in this event, so its index is kept and excluded
        // from stick tracking and button hits.
        int up = action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP ? e.getActionIndex() : -1;
        int before = buttonState();
        // The deflection is measured from the landing point, not the control centre. For r = 100
        // and a move of (80, -80), the knob becomes (.8, -.8), its length 1.131 exceeds 1, and it
        // scales to about (.707, -.707).
        for (Control c : controls) if (c.type == STICK && c.pointer >= 0) {
            // A stick whose pointer vanished or is lifting lets go and recentres.
            int i = e.findPointerIndex(c.pointer); if (i < 0 || i == up) { c.pointer = -1; c.knobX = c.knobY = 0; continue; }
            float dx = e.getX(i) - c.originX, dy = e.getY(i) - c.originY, r = radius(c);
            c.knobX = clamp(dx / r, -1f, 1f); c.knobY = clamp(dy / r, -1f, 1f);
            float len = (float) Math.hypot(c.knobX, c.knobY); if (len > 1f) { c.knobX /= len; c.knobY /= len; }
        }
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            int i = e.getActionIndex(); float x = e.getX(i), y = e.getY(i); Control c = hitAny(x, y);
            // A finger landing on a free stick claims it, and a second finger on a held stick is
            // ignored. This runs after the update loop, so the knob stays centred on the down
            // event itself.
            if (c != null && c.type == STICK && c.pointer < 0) { c.pointer = e.getPointerId(i); c.originX = x; c.originY = y; c.knobX = c.knobY = 0; }
        }
        // Press state is rebuilt from scratch on every event, so sliding a finger off one button
        // releases it and sliding onto another presses that one.
        for (Control c : controls) { c.pressed = false; c.dpad = 0; }
        for (int i = 0; i < e.getPointerCount(); i++) {
            // Fingers holding a stick are skipped, so dragging a stick across buttons never
            // presses them.
            if (i == up || holdsStick(e.getPointerId(i))) continue;
            float x = e.getX(i), y = e.getY(i); Control c = hitAny(x, y); if (c == null || c.type == STICK) continue;
            // Pedals are marked pressed here too, and send() turns that into a trigger value.
            // Several fingers on the dpad OR their bits together.
            if (c.type == DPAD) c.dpad |= dpadBits(c, x, y); else c.pressed = true;
        }
        // The menu acts on release of the lifting finger, and releaseAll clears all held input
        // before edit mode starts.
        if (up >= 0 && hitAny(e.getX(up), e.getY(up)) == menuControl()) { releaseAll(); setEditing(true); return true; }
        // Only newly set bits give a buzz: pressing B while A is held vibrates, but releasing does
        // not. Pedals add no bits, so they never vibrate.
        int now = buttonState(); if (haptics && (now & ~before) != 0) performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        send(); return true;
    }

    private boolean editTouch(MotionEvent e) {
        int a = e.getActionMasked();
        // Hidden controls can be picked here so they can be shown again. dragDX and dragDY keep
        // the finger-to-centre offset so the control does not jump under the finger.
        if (a == MotionEvent.ACTION_DOWN) { selected = hitAny(e.getX(), e.getY(), true);
            if (selected != null) { dragDX = selected.x * getWidth() - e.getX(); dragDY = selected.y * getHeight() - e.getY(); }
            invalidate();
        } else if (a == MotionEvent.ACTION_POINTER_DOWN && selected != null && e.getPointerCount() == 2) {
            // A second finger starts a pinch, recording the finger spacing and the size at that
            // moment.
            pinchStart = spacing(e); sizeAtPinch = selected.size;
        } else if (a == MotionEvent.ACTION_MOVE && selected != null) {
            // Size scales with the spacing ratio, for example .12 with spacing 200 to 300 gives
            // .18. The pinchStart > 0 check avoids dividing by zero after a finger lifts.
            if (e.getPointerCount() >= 2 && pinchStart > 0) selected.size = clamp(sizeAtPinch * spacing(e) / pinchStart, .06f, .80f);
            else if (e.getPointerCount() == 1) {
                selected.x = clamp((e.getX() + dragDX) / getWidth(), 0, 1);
                selected.y = clamp((e.getY() + dragDY) / getHeight(), 0, 1);
            } invalidate();
        } else if (a == MotionEvent.ACTION_POINTER_UP) { pinchStart = 0;
            if (selected != null) {
                // After one of two fingers lifts, the drag offset is rebased on the remaining
                // finger so the control stays in place.
                int keep = e.getActionIndex() == 0 ? 1 : 0;
                dragDX = selected.x * getWidth() - e.getX(keep);
                dragDY = selected.y * getHeight() - e.getY(keep);
            }
        } else if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) pinchStart = 0;
        return true;
    }
    /**
     * Callers call this only with at least two pointers.
     */
    private static float spacing(MotionEvent e) { return (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1)); }
    private boolean holdsStick(int id) { for (Control c : controls) if (c.type == STICK && c.pointer == id) return true; return false; }
    private Control menuControl() { for (Control c : controls) if (c.type == MENU) return c; return null; }
    /**
     * Within 20% of the radius no direction is reported. Otherwise the angle runs
     * counter-clockwise from the right with screen y flipped, and 135° sectors overlap by 45° to
     * give diagonals: 45° gives RIGHT and UP, 90° gives only UP, and 10° gives only RIGHT.
     */
    private int dpadBits(Control c, float x, float y) {
        float dx = x - c.x * getWidth(), dy = y - c.y * getHeight();
        if (Math.hypot(dx, dy) < radius(c) * .20f) return 0;
        double a = Math.toDegrees(Math.atan2(-dy, dx)); if (a < 0) a += 360;
        int r = 0; if (a < 67.5 || a > 292.5) r |= DPAD_RIGHT; if (a > 22.5 && a < 157.5) r |= DPAD_UP;
        if (a > 112.5 && a < 247.5) r |= DPAD_LEFT; if (a > 202.5 && a < 337.5) r |= DPAD_DOWN; return r;
    }
    private Control hitAny(float x, float y) { return hitAny(x, y, false); }
    /**
     * Sticks get 15% extra hit area and other controls 8%. Where areas overlap, the control whose
     * centre is nearest relative to its radius wins.
     */
    private Control hitAny(float x, float y, boolean includeHidden) {
        Control best = null; double bestD = Double.MAX_VALUE;
        for (Control c : controls) {
            if (!c.visible && !includeHidden) continue;
            if (contains(c, x, y, c.type == STICK ? 1.15f : 1.08f)) {
                double d = Math.hypot(x - c.x * getWidth(), y - c.y * getHeight()) / radius(c);
                if (d < bestD) { best = c; bestD = d; }
            }
        } return best;
    }
    private boolean contains(Control c, float x, float y, float scale) {
        float cx = c.x * getWidth(), cy = c.y * getHeight();
        // A pedal is a rectangle size×height tall and .55 of that wide, and all other controls are
        // circles.
        if (c.type == PEDAL) return Math.abs(x - cx) <= pedalWidth(c) * .5f * scale && Math.abs(y - cy) <= c.size * getHeight() * .5f * scale;
        return Math.hypot(x - cx, y - cy) <= radius(c) * scale;
    }
    /**
     * Radius comes from height alone, so circles stay round at any aspect ratio.
     */
    private float radius(Control c) { return c.size * getHeight() * .5f; }
    private float pedalWidth(Control c) { return c.size * getHeight() * .55f; }
    private void releaseAll() { for (Control c : controls) { c.pressed = false; c.dpad = 0; c.pointer = -1; c.knobX = c.knobY = 0; } send(); invalidate(); }
    private int buttonState() {
        // Only buttons and the dpad add bits; sticks, pedals and the menu add none.
        int s = 0; for (Control c : controls) if (c.type == BUTTON && c.pressed) s |= c.mask; else if (c.type == DPAD) s |= c.dpad; return s;
    }
    private void send() {
        // In edit mode or while hidden, touch input is not sent, only external buttons.
        boolean active = !editing && !hiddenByGamepad;
        int lx = 0, ly = 0, rx = 0, ry = 0, lt = 0, rt = 0;
        int pressed = (active ? buttonState() : 0) | externalButtons;
        if (active) for (Control c : controls) {
            // The stick with id "ls" drives the left axes and any other stick the right ones. Y is
            // negated so pushing up gives a positive value.
            if (c.type == STICK && c.id.equals("ls")) { lx = axis(c.knobX); ly = axis(-c.knobY); }
            else if (c.type == STICK) { rx = axis(c.knobX); ry = axis(-c.knobY); }
            else if (c.type == PEDAL && c.pressed) { if (c.trigger == TRIGGER_LEFT) lt = 255; else rt = 255; }
        }
        // lastButtons, lastLT and lastRT start at -1, so the first call always reaches the native
        // side.
        if (pressed != lastButtons || lx != lastLX || ly != lastLY || rx != lastRX || ry != lastRY || lt != lastLT || rt != lastRT) {
            // Button and trigger changes redraw at once. Stick-only motion redraws at most every
            // 16 ms, but still redraws when all axes return to zero so the centred knob is shown.
            boolean immediate = pressed != lastButtons || lt != lastLT || rt != lastRT;
            lastButtons = pressed; lastLX = lx; lastLY = ly; lastRX = rx; lastRY = ry; lastLT = lt; lastRT = rt;
            nativeSetTouchState(pressed, lx, ly, rx, ry, lt, rt);
            long now = SystemClock.uptimeMillis();
            if (immediate || lx == 0 && ly == 0 && rx == 0 && ry == 0 || now - lastDrawInvalidateMs >= 16) {
                lastDrawInvalidateMs = now;
                invalidate();
            }
        }
    }
    /**
     * The value is scaled and rounded, for example .5 gives 16384 and -1 gives -32767.
     */
    private static int axis(float v) { return Math.round(clamp(v, -1f, 1f) * 32767f); }

    @Override protected void onDraw(Canvas canvas) {
        // Edit mode dims the screen, and hidden controls are drawn there at .35 alpha.
        super.onDraw(canvas); if (hiddenByGamepad && !editing) return; if (editing) canvas.drawColor(0x66000000);
        for (Control c : controls) {
            if (!c.visible && !editing) continue; drawControl(canvas, c, c.visible ? (editing ? 1f : opacity) : .35f);
            if (editing) {
                float x = c.x * getWidth(), y = c.y * getHeight(); dashed.setStrokeWidth(3); dashed.setColor(c == selected ? 0xffffc107 : 0x88ffffff);
                if (c.type == PEDAL) { float hw = pedalWidth(c) * .5f + 8, hh = c.size * getHeight() * .5f + 8;
                    canvas.drawRect(x - hw, y - hh, x + hw, y + hh, dashed); } else canvas.drawCircle(x, y, radius(c) + 8, dashed);
                if (!c.visible) { text.setColor(Color.WHITE); text.setTextSize(Math.max(22, radius(c) * .28f)); canvas.drawText("HIDDEN", x, y + radius(c) + text.getTextSize() + 6, text); }
            }
        }
    }
    private void drawControl(Canvas c, Control ctl, float vis) {
        float cx = ctl.x * getWidth(), cy = ctl.y * getHeight(), r = radius(ctl); int a = Math.round(255f * vis);
        // A held stick is drawn around its touch origin. Knob travel is r - kr, which is .58r, so
        // the knob stays inside the ring.
        if (ctl.type == STICK) { float ox = ctl.pointer >= 0 ? ctl.originX : cx; float oy = ctl.pointer >= 0 ? ctl.originY : cy;
            // Fixed alpha levels are scaled by the control's alpha, so a = 191 (opacity .75) turns
            // 110 into 82.
            fill.setColor(withAlpha(0xff101820, 110 * a / 255)); c.drawCircle(ox, oy, r, fill);
            stroke.setStrokeWidth(Math.max(2, r * .03f)); stroke.setColor(withAlpha(0xffeaf2fa, 160 * a / 255)); c.drawCircle(ox, oy, r, stroke);
            float kr = r * .42f, kx = ox + ctl.knobX * (r - kr), ky = oy + ctl.knobY * (r - kr);
            fill.setColor(withAlpha(ctl.pointer >= 0 ? 0xffff9a32 : 0xff3a4654, 220 * a / 255)); c.drawCircle(kx, ky, kr, fill); c.drawCircle(kx, ky, kr, stroke);
            label(c, ctl.hint, ox, oy + r + r * .22f, r * .16f, a); return;
        }
        if (ctl.type == DPAD) {
            // Faint circular base with four arrows; lit arrows show the pressed directions.
            fill.setColor(withAlpha(0xff101820, 110 * a / 255)); c.drawCircle(cx, cy, r, fill);
            stroke.setStrokeWidth(Math.max(2, r * .03f)); stroke.setColor(withAlpha(0xffeaf2fa, 160 * a / 255)); c.drawCircle(cx, cy, r, stroke);
            float d = r * .60f, s = r * .36f; drawArrow(c, cx, cy - d, s, 0, (ctl.dpad & DPAD_UP) != 0, a);
            drawArrow(c, cx, cy + d, s, 180, (ctl.dpad & DPAD_DOWN) != 0, a); drawArrow(c, cx - d, cy, s, 270, (ctl.dpad & DPAD_LEFT) != 0, a);
            drawArrow(c, cx + d, cy, s, 90, (ctl.dpad & DPAD_RIGHT) != 0, a); return;
        }
        if (ctl.type == PEDAL) {
            // The rounded rectangle uses the same extents as the pedal hit test in contains().
            float hw = pedalWidth(ctl) * .5f, hh = ctl.size * getHeight() * .5f; rect.set(cx - hw, cy - hh, cx + hw, cy + hh);
            float rr = hw * .35f; fill.setColor(withAlpha(ctl.pressed ? 0xffff9a32 : ctl.color, 200 * a / 255)); c.drawRoundRect(rect, rr, rr, fill);
            stroke.setStrokeWidth(Math.max(2, hw * .05f)); stroke.setColor(withAlpha(ctl.pressed ? 0xffffd18a : 0xffeaf2fa, 190 * a / 255)); c.drawRoundRect(rect, rr, rr, stroke);
            // Horizontal grip stripes across the pedal.
            stroke.setStrokeWidth(Math.max(2, hw * .04f));
            // Five stripes sit at offsets from -.07 to .57 of the half-height below the centre,
            // leaving the upper area for the labels.
            for (int i = -2; i <= 2; i++) { float y = cy + i * hh * .16f + hh * .25f; c.drawLine(cx - hw * .55f, y, cx + hw * .55f, y, stroke); }
            float ly = cy - hh * .45f;
            label(c, ctl.label, cx, ly, hw * .36f, a); label(c, ctl.hint, cx, ly + hw * .42f, hw * .22f, a); return;
        }
        // A dark disc slightly lower and larger than the button draws a drop shadow.
        fill.setColor(withAlpha(0xff000000, 80 * a / 255)); c.drawCircle(cx, cy + r * .06f, r * 1.02f, fill);
        fill.setColor(withAlpha(ctl.pressed ? 0xffff9a32 : 0xff18232e, 190 * a / 255)); c.drawCircle(cx, cy, r, fill);
        // Base-coloured buttons get a light rim and coloured ones use their own colour. The circle
        // is inset by half the stroke so the rim stays inside r.
        stroke.setStrokeWidth(Math.max(2.5f, r * .08f)); stroke.setColor(withAlpha(ctl.pressed ? 0xffffd18a : (ctl.color != 0xff2a3440 ? ctl.color : 0xffeaf2fa), 230 * a / 255)); c.drawCircle(cx, cy, r - stroke.getStrokeWidth() * .5f, stroke);
        // One-letter labels use .85r, two-letter labels .60r, and longer ones such as START use
        // .42r.
        float ts = ctl.label.length() <= 2 ? r * (ctl.label.length() == 1 ? .85f : .60f) : r * .42f;
        // Shift the baseline down so the label sits near the vertical center.
        if (ctl.hint.isEmpty()) label(c, ctl.label, cx, cy + ts * .36f, ts, a);
        else { label(c, ctl.label, cx, cy + ts * .12f, ts, a); label(c, ctl.hint, cx, cy + r * .62f, r * .26f, a); }
    }
    /**
     * The arrow is built pointing up around its centre and rotated: 90 points right, 180 down, 270
     * left. save and restore keep the rotation from affecting later drawing.
     */
    private void drawArrow(Canvas c, float cx, float cy, float size, float angle, boolean on, int a) {
        c.save(); c.rotate(angle, cx, cy); fill.setColor(withAlpha(on ? 0xffff9a32 : 0xffeaf2fa, (on ? 240 : 170) * a / 255));
        arrowPath.rewind(); arrowPath.moveTo(cx, cy - size * .5f); arrowPath.lineTo(cx + size * .5f, cy + size * .35f);
        arrowPath.lineTo(cx - size * .5f, cy + size * .35f); arrowPath.close(); c.drawPath(arrowPath, fill); c.restore();
    }
    private void label(Canvas c, String s, float x, float y, float size, int a) {
        if (s == null || s.isEmpty()) return; text.setTextSize(size); text.setColor(withAlpha(0xffffffff, a));
        text.setShadowLayer(size * .15f, 0, size * .05f, withAlpha(0xff000000, a)); c.drawText(s, x, y, text);
        // The shadow is cleared because onDraw also draws "HIDDEN" with this paint directly.
        text.clearShadowLayer();
    }
    /**
     * Replaces the alpha byte, clamping alpha to 0..255.
     */
    private static int withAlpha(int color, int a) { return (color & 0xffffff) | (Math.max(0, Math.min(255, a)) << 24); }
    private static float clamp(float v, float lo, float hi) { return v < lo ? lo : v > hi ? hi : v; }
    /**
     * Axes arrive in -32767..32767, and this class sends triggers only as 0 or 255.
     */
    static native void nativeSetTouchState(int buttons, int lx, int ly, int rx, int ry, int lt, int rt);
}
