/*
 * The phone's binding store and its shared view helpers. SEALED is the encrypted binding store
 * (prefs phone-binding), UNBIND the cached vehicle snapshot (vehicle-snapshot.json) and SNAPSHOT
 * the lock around it; the static methods build the dialogs and views that the screens share.
 */
package app.installer;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalmevik.installer.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import kotlin.Pair;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

public final class PhoneBinding {
    /**
     * The binding store. Kind 0 (SEALED) keeps the phone's binding records in prefs phone-binding,
     * each one AES-GCM sealed with a key held in the Android key store ("sealed" is the binding
     * itself, {base, token}; "installation-pending" and "installation-replacement" are pairing
     * records). Kind 1 (UNBIND) keeps the last vehicle status fetched for a binding in
     * noBackupFilesDir/vehicle-snapshot.json. Kind 2 (SNAPSHOT) is only the lock its callers share.
     */
    public static final class Store {
        public final int kind;

        public Store(int kind) {
            this.kind = kind;
        }

        /** Kind 0: the sealed binding {base, token}, or null. Kind 1: the cached vehicle snapshot of the current binding, or null. */
        public JSONObject loadSnapshot(Context context) {
            if (kind != 1) return readBinding(context, "sealed");
            JSONObject snapshot;
            try {
                snapshot = new JSONObject(new String(new AtomicFile(new File(context.getNoBackupFilesDir(), "vehicle-snapshot.json")).readFully(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                return null;
            }
            String binding = hashBinding(SEALED.loadSnapshot(context));
            return binding != null && binding.equals(snapshot.optString("binding")) ? snapshot : null;
        }

        /** Decrypts the record stored under key; null when absent. */
        public JSONObject readBinding(Context context, String key) {
            synchronized (SNAPSHOT) {
                String stored = context.getSharedPreferences("phone-binding", Context.MODE_PRIVATE).getString(key, null);
                if (stored == null) return null;
                try {
                    byte[] sealed = Base64.decode(stored, Base64.NO_WRAP);
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    cipher.init(Cipher.DECRYPT_MODE, bindingKey(), new GCMParameterSpec(128, sealed, 0, 12));
                    return new JSONObject(new String(cipher.doFinal(sealed, 12, sealed.length - 12), StandardCharsets.UTF_8));
                } catch (Exception e) {
                    throw new IllegalStateException("绑定凭据无法读取", e);
                }
            }
        }

        /** Encrypts value and stores it under key (commit; a failed write throws). */
        public void writeEncrypted(Context context, String key, JSONObject value) {
            synchronized (SNAPSHOT) {
                try {
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    cipher.init(Cipher.ENCRYPT_MODE, bindingKey());
                    byte[] iv = cipher.getIV();
                    byte[] body = cipher.doFinal(value.toString().getBytes(StandardCharsets.UTF_8));
                    byte[] sealed = new byte[iv.length + body.length];
                    System.arraycopy(iv, 0, sealed, 0, iv.length);
                    System.arraycopy(body, 0, sealed, iv.length, body.length);
                    if (!context.getSharedPreferences("phone-binding", Context.MODE_PRIVATE).edit()
                            .putString(key, Base64.encodeToString(sealed, Base64.NO_WRAP)).commit()) {
                        throw new IllegalStateException("绑定凭据保存失败");
                    }
                } catch (GeneralSecurityException e) {
                    throw new IllegalStateException("绑定凭据保存失败", e);
                }
            }
        }

        /** Stores {base, token} as the binding, replacing any other, and drops the old vehicle snapshot. */
        public void saveBinding(Context context, String base, String token) {
            synchronized (SNAPSHOT) {
                try {
                    writeEncrypted(context, "sealed", new JSONObject().put("base", base).put("token", token));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                new AtomicFile(new File(context.getNoBackupFilesDir(), "vehicle-snapshot.json")).delete();
            }
        }

        /** Saves the binding only while none is stored; a different stored binding throws. */
        public void bindIfAbsent(Context context, String base, String token) {
            synchronized (SNAPSHOT) {
                JSONObject old = readBinding(context, "sealed");
                if (old == null) {
                    saveBinding(context, base, token);
                } else if (!base.equals(old.optString("base")) || !token.equals(old.optString("token"))) {
                    throw new IllegalStateException("手机已经绑定车辆，请保留原绑定");
                }
            }
        }

        /** Removes the binding when it still holds token; returns whether it did. */
        public boolean unbindIfMatches(Context context, String token) {
            synchronized (SNAPSHOT) {
                JSONObject old = readBinding(context, "sealed");
                if (old == null || !old.optString("token").equals(token)) return false;
                clearBinding(context);
                return true;
            }
        }

        /**
         * Kind 1: stores a status reply that carries a vehicle for binding key (only while that is
         * still the stored binding) and returns the snapshot now cached for the current binding.
         */
        public JSONObject cacheVehicle(Context context, String key, JSONObject status) {
            synchronized (SNAPSHOT) {
                JSONObject vehicle = status != null ? status.optJSONObject("vehicle") : null;
                if (vehicle != null && key != null && key.equals(hashBinding(SEALED.loadSnapshot(context)))) {
                    JSONObject snapshot;
                    try {
                        snapshot = new JSONObject().put("binding", key).put("vehicle", vehicle)
                                .put("fresh", status.optBoolean("fresh", vehicle.optBoolean("fresh")))
                                .put("connection", status.optString("connection"));
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                    AtomicFile file = new AtomicFile(new File(context.getNoBackupFilesDir(), "vehicle-snapshot.json"));
                    FileOutputStream out = null;
                    try {
                        out = file.startWrite();
                        out.write(snapshot.toString().getBytes(StandardCharsets.UTF_8));
                        file.finishWrite(out);
                    } catch (IOException e) {
                        if (out != null) file.failWrite(out);
                    }
                    return snapshot;
                }
                return UNBIND.loadSnapshot(context);
            }
        }

        private static SecretKey bindingKey() throws GeneralSecurityException {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            try {
                keyStore.load(null);
            } catch (IOException e) {
                throw new GeneralSecurityException(e);
            }
            Key key = keyStore.getKey("phone-binding", null);
            if (key instanceof SecretKey) return (SecretKey) key;
            KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder("phone-binding", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build());
            return generator.generateKey();
        }
    }

    public static final Store SEALED = new Store(0);
    public static final Store UNBIND = new Store(1);
    public static final Store SNAPSHOT = new Store(2);

    /** The stored binding (Kotlin callers). */
    public static JSONObject loadSnapshot(Context context) {
        return SEALED.loadSnapshot(context);
    }

    public static boolean unbindIfMatches(Context context, String token) {
        return SEALED.unbindIfMatches(context, token);
    }

    /** Removes the binding and the cached vehicle snapshot. */
    public static void clearBinding(Context context) {
        synchronized (SNAPSHOT) {
            if (!context.getSharedPreferences("phone-binding", Context.MODE_PRIVATE).edit().remove("sealed").commit()) {
                throw new IllegalStateException("解除绑定失败，请稍后重试");
            }
            new AtomicFile(new File(context.getNoBackupFilesDir(), "vehicle-snapshot.json")).delete();
        }
    }

    /** SHA-256 hex of the binding's base and token; null without a binding. */
    public static String hashBinding(JSONObject binding) {
        if (binding == null) return null;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    (binding.optString("base") + "\n" + binding.optString("token")).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The saved appearance choice (prefs installer-appearance, night_mode), SYSTEM when none. */
    public static AppearanceTheme readThemeMode(Context context) {
        String name = context.getSharedPreferences("installer-appearance", Context.MODE_PRIVATE).getString("night_mode", null);
        for (AppearanceTheme theme : AppearanceTheme.values()) {
            if (theme.name().equals(name)) return theme;
        }
        return AppearanceTheme.SYSTEM;
    }

    /**
     * A modal card: title, message, optional content view (contentHeightDp tall when above 0),
     * optional footer view, then the buttons; each button dismisses the dialog and runs its action.
     * mask carries the caller's defaults: bit 16 not destructive, bit 32 cancel "取消".
     */
    public static DismissAwareDialog showDialog(Activity activity, String title, String message, String confirm, boolean destructive,
                                                String cancel, String neutral, Function0 onNeutral, View content, int contentHeightDp,
                                                View footer, Function0 onConfirm, int mask) {
        if ((mask & 16) != 0) destructive = false;
        if ((mask & 32) != 0) cancel = "取消";
        View focused = activity.getCurrentFocus();
        DismissAwareDialog dialog = new DismissAwareDialog(activity, focused != null, focused);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        int pad = dpToPx(activity, 24);
        body.setPadding(pad, pad, pad, dpToPx(activity, 16));
        body.setBackground(roundedBackground(activity, Theme.palette.surface, 20));
        addWithBottomMargin(body, createTextViewDp(activity, title, 20, Theme.palette.text, true), 12);
        if (message != null && !message.isEmpty()) {
            addWithBottomMargin(body, createLabel(activity, message, 15, Theme.palette.secondary, 16), 16);
        }
        if (content != null) {
            body.addView(content, new LinearLayout.LayoutParams(-1, contentHeightDp > 0 ? dpToPx(activity, contentHeightDp) : -2));
        }
        if (footer != null) addWithBottomMargin(body, footer, 8);
        LinearLayout buttons = new LinearLayout(activity);
        buttons.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        if (neutral != null) {
            Button neutralButton = createOutlineButton(activity, neutral, onNeutral);
            neutralButton.setOnClickListener(new ClickHandler(dialog, onNeutral, 2));
            buttons.addView(neutralButton, new LinearLayout.LayoutParams(-2, dpToPx(activity, 44)));
        }
        if (cancel != null) {
            Button cancelButton = createOutlineButton(activity, cancel, null);
            cancelButton.setOnClickListener(new ClickHandler(dialog, new ConfigValueProvider(5), 2));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, dpToPx(activity, 44));
            params.setMarginStart(dpToPx(activity, 8));
            buttons.addView(cancelButton, params);
        }
        Button confirmButton = createPrimaryButton(activity, confirm, onConfirm);
        if (destructive) confirmButton.setBackground(createRippleBackground(activity, Theme.palette.danger, 12));
        confirmButton.setOnClickListener(new ClickHandler(dialog, onConfirm, 2));
        LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(-2, dpToPx(activity, 44));
        confirmParams.setMarginStart(dpToPx(activity, 8));
        buttons.addView(confirmButton, confirmParams);
        body.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(body);
        dialog.setContentView(scroll);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0));
            window.setLayout(Math.min(activity.getResources().getDisplayMetrics().widthPixels - dpToPx(activity, 32), dpToPx(activity, 480)), -2);
        }
        dialog.show();
        return dialog;
    }

    /** Body text in sp; mask bit 8 means the caller left the colour to default (palette text). */
    public static TextView createLabel(Context context, String text, int sizeSp, int color, int mask) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setTextColor((mask & 8) != 0 ? Theme.palette.text : color);
        view.setLineSpacing(dpToPx(context, 2), 1.0f);
        return view;
    }

    public static TextView createTitleText(Context context, String text, int sizeSp, int color, int mask) {
        return createLabel(context, text, sizeSp, color, mask);
    }

    /** Text sized in dp, so it does not grow with the font scale; bold when asked. */
    public static TextView createTextViewDp(Context context, String text, int sizeDp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    public static TextView createTextView(Context context, String text, int sizeSp, int color, boolean bold) {
        TextView view = createTextViewDp(context, text, sizeSp, color, bold);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        return view;
    }

    /** The accent button used for a screen's main action. */
    public static Button createLinkButton(Context context, String text, Function0 onClick) {
        Button button = plainButton(context, text, onClick);
        button.setTextColor(Theme.palette.accent.ink);
        button.setBackground(createRippleBackground(context, Theme.palette.accent.fill, 12));
        return button;
    }

    public static Button createPrimaryButton(Context context, String text, Function0 onClick) {
        Button button = plainButton(context, text, onClick);
        button.setTextColor(Theme.palette.surface);
        button.setBackground(createRippleBackground(context, Theme.palette.accent.ink, 12));
        return button;
    }

    public static Button createOutlineButton(Context context, String text, Function0 onClick) {
        Button button = plainButton(context, text, onClick);
        button.setTextColor(Theme.palette.text);
        RippleDrawable background = Theme.rippleBackground(context, Theme.palette.surface, 12);
        button.setBackground(background);
        GradientDrawable outline = createRoundedDrawable(context, 0, 12);
        outline.setStroke(dpToPx(context, 1), Theme.palette.divider);
        button.setForeground(outline);
        return button;
    }

    private static Button plainButton(Context context, String text, Function0 onClick) {
        Button button = new Button(context);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setStateListAnimator(null);
        button.setMinHeight(dpToPx(context, 48));
        button.setPadding(dpToPx(context, 16), 0, dpToPx(context, 16), 0);
        if (onClick != null) button.setOnClickListener(new PhoneViewClick(onClick));
        return button;
    }

    /** Runs a callback on click (the view factories' buttons and rows). */
    public static final class PhoneViewClick implements View.OnClickListener {
        public final Function0 action;

        public PhoneViewClick(Function0 action) {
            this.action = action;
        }

        @Override
        public void onClick(View v) {
            action.invoke();
        }
    }

    /** A vertical card on the surface colour. */
    public static LinearLayout createPanel(Context context) {
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        int pad = dpToPx(context, 16);
        panel.setPadding(pad, pad, pad, pad);
        panel.setBackground(roundedBackground(context, Theme.palette.surface, 16));
        return panel;
    }

    public static LinearLayout createCard(Context context) {
        return createPanel(context);
    }

    public static ProgressBar createSpinner(Context context) {
        ProgressBar spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        spinner.setIndeterminateTintList(ColorStateList.valueOf(accentColor()));
        return spinner;
    }

    /** A spinner followed by a line of text. */
    public static View createProgressRow(Context context, String text) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(dpToPx(context, 20), dpToPx(context, 20));
        spinnerParams.setMarginEnd(dpToPx(context, 10));
        row.addView(createSpinner(context), spinnerParams);
        row.addView(createLabel(context, text, 14, Theme.palette.secondary, 16), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        return row;
    }

    /** A clickable menu row: icon, title over subtitle, optional badge, chevron. */
    public static View createInfoRow(Context context, String title, String subtitle, int icon, String badge, Function0 onClick, int mask) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dpToPx(context, 64));
        int pad = dpToPx(context, 16);
        row.setPadding(pad, dpToPx(context, 12), dpToPx(context, 12), dpToPx(context, 12));
        row.setBackground(createRippleBackground(context, Theme.palette.surface, 16));
        row.setFocusable(true);
        row.setClickable(true);
        row.setContentDescription(title);
        ImageView iconView = new ImageView(context);
        iconView.setImageResource(icon);
        iconView.setImageTintList(ColorStateList.valueOf(Theme.palette.accent.ink));
        iconView.setBackground(roundedBackground(context, Theme.palette.accent.fill, 12));
        int iconPad = dpToPx(context, 8);
        iconView.setPadding(iconPad, iconPad, iconPad, iconPad);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dpToPx(context, 40), dpToPx(context, 40));
        iconParams.setMarginEnd(dpToPx(context, 14));
        row.addView(iconView, iconParams);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.addView(createTextViewDp(context, title, 16, Theme.palette.text, true));
        if (subtitle != null && !subtitle.isEmpty()) texts.addView(createLabel(context, subtitle, 13, Theme.palette.secondary, 16));
        row.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        if (badge != null) {
            TextView badgeView = createTextViewDp(context, badge, 12, Theme.palette.accent.ink, true);
            badgeView.setPadding(dpToPx(context, 8), dpToPx(context, 2), dpToPx(context, 8), dpToPx(context, 2));
            badgeView.setBackground(roundedBackground(context, Theme.palette.accent.fill, 10));
            row.addView(badgeView);
        }
        TextView chevron = createLabel(context, "›", 24, Theme.palette.secondary, 16);
        chevron.setPadding(dpToPx(context, 8), 0, 0, 0);
        row.addView(chevron);
        if (onClick != null) row.setOnClickListener(new PhoneViewClick(onClick));
        return row;
    }

    /** Adds child at full width with a bottom margin of marginDp. */
    public static void addWithBottomMargin(ViewGroup parent, View child, int marginDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dpToPx(parent.getContext(), marginDp);
        parent.addView(child, params);
    }

    public static int accentColor() {
        return Theme.palette.accent.ink;
    }

    public static GradientDrawable roundedBackground(Context context, int color, int radiusDp) {
        return createRoundedDrawable(context, color, radiusDp);
    }

    public static GradientDrawable createRoundedBackground(Context context, int color, int radiusDp) {
        return createRoundedDrawable(context, color, radiusDp);
    }

    public static GradientDrawable createRoundedDrawable(Context context, int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dpToPx(context, radiusDp));
        return drawable;
    }

    public static RippleDrawable createRippleBackground(Context context, int color, int radiusDp) {
        return Theme.rippleBackground(context, color, radiusDp);
    }

    /** The section chevron. */
    public static Drawable createIconDrawable(Context context) {
        Drawable chevron = context.getDrawable(R.drawable.ic_chevron_down);
        if (chevron != null) {
            chevron = chevron.mutate();
            chevron.setTint(Theme.palette.secondary);
        }
        return chevron;
    }

    public static int dpToPx(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int contextDp(Context context, int dp) {
        return dpToPx(context, dp);
    }

    /**
     * Edge to edge: the root keeps clear of the status bar and cut-outs, and bottom (the nav bar or
     * footer) is padded above the system navigation bar.
     */
    public static void applyInsets(Activity activity, View root, View bottom) {
        int left = root.getPaddingLeft(), top = root.getPaddingTop(), right = root.getPaddingRight();
        int bottomPadding = bottom.getPaddingBottom();
        root.setOnApplyWindowInsetsListener(new InsetsListener(bottom, left, top, right, bottomPadding));
        configureSystemBars(activity, root);
    }

    /** Lays the window out behind the system bars in the palette's colours and asks for insets again. */
    public static void configureSystemBars(Activity activity, View root) {
        Window window = activity.getWindow();
        window.setDecorFitsSystemWindows(false);
        window.setStatusBarColor(0);
        window.setNavigationBarColor(0);
        root.requestApplyInsets();
    }

    public static final class InsetsListener implements View.OnApplyWindowInsetsListener {
        public final View bottom;
        public final int left, top, right, bottomPadding;

        public InsetsListener(View bottom, int left, int top, int right, int bottomPadding) {
            this.bottom = bottom;
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottomPadding = bottomPadding;
        }

        @Override
        public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            v.setPadding(left + bars.left, top + bars.top, right + bars.right, v.getPaddingBottom());
            bottom.setPadding(bottom.getPaddingLeft(), bottom.getPaddingTop(), bottom.getPaddingRight(), bottomPadding + bars.bottom);
            return insets;
        }
    }

    /**
     * Pairs this phone from the text of a scanned vehicle QR code (PhonePairActivity, through
     * ActionRunnable kind 3, on a background thread). VehicleBinding.parsePairingUri checks the
     * link and yields the base and token; the token is then confirmed with the vehicle's server
     * through the "connection" endpoint, the same call the status checks make, and only a reply
     * with bound true is stored, with bindIfAbsent, so an existing binding is never replaced. Every
     * failure throws; bindErrorMessage turns it into the text shown in the error stage.
     */
    public static void pairVehicle(android.content.Context context, String scanned) throws Exception {
        PhonePairingLink link = adbwifi.VehicleBinding.parsePairingUri(scanned);
        org.json.JSONObject binding = new org.json.JSONObject().put("base", link.base).put("token", link.code);
        org.json.JSONObject reply = app.remote.RemoteStatusKt.fetchStatus(context, binding, "connection", false);
        if (!reply.optBoolean("bound")) {
            throw new IllegalStateException("绑定未完成，请重试");
        }
        // bindIfAbsent keeps a binding stored before this one and throws with its own text.
        SEALED.bindIfAbsent(context, link.base, link.code);
    }

    /**
     * The text shown for a failed pairing, unbind or status refresh. The messages the code itself
     * throws for the user (require, check and error with a text) are shown as they are; a scanned
     * text that is no link at all gets the not-a-pairing-code text; anything else, such as a
     * network failure or a check without a text, gets one plain network text.
     */
    public static String bindErrorMessage(Throwable error) {
        String message = error.getMessage();
        if (error instanceof java.net.URISyntaxException) {
            return "这不是 AutoLink 车机配对二维码";
        }
        if ((error instanceof IllegalStateException || error instanceof IllegalArgumentException)
                && message != null && !kotlin.text.StringsKt.isBlank(message)
                && !message.equals("Failed requirement.") && !message.equals("Check failed.")
                && !message.equals("Required value was null.")) {
            return message;
        }
        return "网络连接失败，请检查网络后重试";
    }

    /**
     * The car release as an offer: the published car entry (UpdateManager.carOffer) with the
     * version installed on the head unit, taken like VehicleBinding.getInstalledVersion from the
     * offer recorded in the current scope, else from the version last verified (VersionStore).
     * Null while no car entry is known.
     */
    public static UpdateOffer buildStatus(Activity activity) {
        PublishedApk car = UpdateManager.carOffer;
        if (car == null) return null;
        UpdateOffer active = adbwifi.VehicleBinding.getActiveBinding(activity);
        Long installedCode = null;
        String installedName = null;
        if (active != null) {
            installedCode = active.installedCode;
            installedName = active.installedName;
        } else {
            VehicleRecord verified = VersionStore.INSTANCE.find(activity);
            if (verified != null) {
                installedCode = verified.code;
                installedName = verified.version;
            }
        }
        return new UpdateOffer(installedCode, installedName, car.code, car.version,
                car.releaseNotes == null ? "" : car.releaseNotes);
    }

    /**
     * The update prompt: one dialog naming the newer phone version and/or the car release. The
     * phone button (label phoneButton) runs phoneAction; the car button runs carAction. mask holds
     * the caller's defaults and leaves every argument as given.
     */
    public static DismissAwareDialog showUpdateDialog(Activity activity, PublishedApk phone, UpdateOffer car,
                                                      String phoneButton, Function0 phoneAction, Function0 carAction, int mask) {
        StringBuilder message = new StringBuilder();
        if (phone != null) message.append("手机应用 v").append(phone.version);
        if (car != null) {
            if (message.length() > 0) message.append('\n');
            message.append("车机 v").append(car.name);
        }
        if (phone != null) {
            return showDialog(activity, "发现新版本", message.toString(), phoneButton, false, "取消",
                    car != null ? "查看车机更新" : null, car != null ? carAction : null, null, 0, null, phoneAction, 0);
        }
        return showDialog(activity, "发现新版本", message.toString(), "查看车机更新", false, "取消",
                null, null, null, 0, null, carAction, 0);
    }

    /**
     * Release notes of one version: a header card (tag, title, subtitle, the installed and the
     * published version), one card per section that AdbHelper.parseSections finds in notes, and
     * the hint below them.
     */
    public static View createReleaseNotes(Activity activity, String title, String subtitle, String installed,
                                          String version, String notes, String hint, String tag) {
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        LinearLayout header = createCard(activity);
        header.addView(createTextViewDp(activity, tag, 12, accentColor(), true));
        header.addView(createTextViewDp(activity, title, 22, Theme.palette.text, true));
        header.addView(createLabel(activity, subtitle, 13, Theme.palette.secondary, 16));
        header.addView(createLabel(activity, "已安装 " + installed + " · 已发布 " + version, 12, Theme.palette.secondary, 16));
        addWithBottomMargin(column, header, 16);
        java.util.List<Section> sections = adbwifi.AdbHelper.parseSections(notes);
        if (sections.isEmpty()) {
            addWithBottomMargin(column, createLabel(activity, "此版本暂未提供更新说明。", 14, Theme.palette.secondary, 16), 16);
        }
        for (Section section : sections) {
            LinearLayout card = createCard(activity);
            if (!section.title.isEmpty()) card.addView(createTextViewDp(activity, section.title, 16, accentColor(), true));
            for (ListItem item : section.items) {
                TextView line = createLabel(activity, "•  " + item.title, 14, Theme.palette.text, 16);
                line.setPadding(0, dpToPx(activity, 8), 0, 0);
                card.addView(line);
                if (!item.detail.trim().isEmpty()) card.addView(createLabel(activity, item.detail, 12, Theme.palette.secondary, 16));
            }
            addWithBottomMargin(column, card, 16);
        }
        column.addView(createLabel(activity, hint, 12, Theme.palette.secondary, 16));
        return column;
    }

    /**
     * Lays out one text spec as the frames of a text light: each line of the text becomes one
     * raster of glyphs from GlyphTable (one blank column between glyphs, a space three blank
     * columns, characters without a glyph are left out), shown one after the other over the
     * work's length. The front uses the whole 364-column lamp; the rear uses the middle-left
     * segment and, with lane null, copies it to the middle-right one (lane 0 or 1 draws into that
     * middle segment only). overflow is set when a line is wider or taller than its window and the
     * motion does not scroll.
     */
    public static TextPreview buildCodeLayers(Side side, TextLightSide spec, Integer lane) {
        List<Segment> middle = SegmentTable.segments.subList(1, 3);
        boolean front = side == Side.FRONT;
        int width;
        int offset;
        if (front) {
            width = side.width;
            offset = 0;
        } else {
            Segment window = middle.get(lane == null ? 0 : lane);
            width = window.width;
            offset = window.start;
        }
        ArrayList frames = new ArrayList();
        for (String line : StringsKt.lines(spec.text)) {
            frames.add(rasterizeLine(line));
        }
        if (frames.isEmpty()) frames.add(new Raster(0, 0, new byte[0]));
        int motion = spec.motion.ordinal();
        boolean scrolls = motion == 1 || motion == 2;
        boolean overflow = false;
        for (Object item : frames) {
            Raster raster = (Raster) item;
            if (raster.height > side.height || (!scrolls && raster.width > width)) overflow = true;
        }
        long periodMs = new long[]{2400L, 1600L, 1000L}[Math.max(0, Math.min(2, spec.speed))];
        return new TextPreview(overflow, new GlyphAnimationRenderer(side, frames, width, spec, periodMs, offset, front, lane, middle));
    }

    private static Glyph glyphOf(char c) {
        Object rows = ((Map) GlyphTable.charMap).get(c);
        if (rows == null) {
            return c == ' ' ? new Glyph(3, new byte[0]) : null;
        }
        List lines = (List) rows;
        int columns = 0;
        for (Object line : lines) columns = Math.max(columns, ((String) line).length());
        byte[] pixels = new byte[columns * lines.size()];
        for (int y = 0; y < lines.size(); y++) {
            String line = (String) lines.get(y);
            for (int x = 0; x < line.length(); x++) {
                if (line.charAt(x) == '1') pixels[y * columns + x] = 1;
            }
        }
        return new Glyph(columns, pixels);
    }

    private static Raster rasterizeLine(String line) {
        ArrayList glyphs = new ArrayList();
        int width = 0;
        int height = 0;
        for (int i = 0; i < line.length(); i++) {
            Glyph glyph = glyphOf(line.charAt(i));
            if (glyph == null || glyph.columns == 0) continue;
            if (!glyphs.isEmpty()) width++;
            glyphs.add(glyph);
            width += glyph.columns;
            height = Math.max(height, glyph.pixels.length / glyph.columns);
        }
        byte[] pixels = new byte[width * height];
        int x0 = 0;
        for (Object item : glyphs) {
            Glyph glyph = (Glyph) item;
            int rows = glyph.pixels.length / glyph.columns;
            for (int y = 0; y < rows; y++) {
                for (int x = 0; x < glyph.columns; x++) {
                    pixels[y * width + x0 + x] = glyph.pixels[y * glyph.columns + x];
                }
            }
            x0 += glyph.columns + 1;
        }
        return new Raster(width, height, pixels);
    }

    /**
     * The rear lamp's frame for the text page: the middle text (one text over both middle
     * segments, or with split middles the left text and the right text copied over it) and the two
     * outer patterns from ShapeCatalog with their motions in the outer segments.
     */
    public static TextPreview buildQrFrame(TextLightSide rear, List outerPatterns, List middle) {
        List<Segment> segments = SegmentTable.segments;
        TextPreview base;
        TextPreview overlay = null;
        if (middle == null) {
            base = buildCodeLayers(Side.REAR, rear, null);
        } else {
            base = buildCodeLayers(Side.REAR, (TextLightSide) middle.get(0), 0);
            overlay = buildCodeLayers(Side.REAR, (TextLightSide) middle.get(1), 1);
        }
        ArrayList outerSegments = new ArrayList();
        ArrayList rowSpecs = new ArrayList();
        for (int i = 0; i < outerPatterns.size() && i < 2; i++) {
            OuterPattern pattern = (OuterPattern) outerPatterns.get(i);
            List rows = null;
            for (Object item : ShapeCatalog.shapes) {
                PatternSnapshot shape = (PatternSnapshot) item;
                if (shape.id.equals(pattern.pattern)) rows = shape.rows;
            }
            if (rows == null) continue;
            outerSegments.add(segments.get(i == 0 ? 0 : 3));
            rowSpecs.add(new Pair(rows, pattern.motion));
        }
        boolean overflow = base.overflow || (overlay != null && overlay.overflow);
        return new TextPreview(overflow, new BitmapPatternRenderer(base, overlay, outerSegments, rowSpecs, segments.get(2)));
    }

    /**
     * The contents of a work file: UTF-8 JSON with the title, the frame count and the frames
     * (30 ms each, front 364x28 then rear 246x8 bytes, levels 0..31) gzip-compressed and in
     * Base64. A still work has one frame, a video work minFrames (its shortest clip), a text work
     * (minFrames -1) durationMs / 30 frames; at least one, at most 500. frameAt gets each frame's
     * time and answers {front, rear}; progress gets the percentage.
     */
    public static byte[] encodeVideoPayload(String title, long durationMs, boolean stillOnly, Function1 frameAt,
                                            Function1 progress, int minFrames) {
        int frames = stillOnly ? 1 : (int) Math.max(1L, Math.min(500L, minFrames >= 0 ? minFrames : durationMs / 30L));
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(packed)) {
            byte[] frame = new byte[12160];
            int reported = -1;
            for (int i = 0; i < frames; i++) {
                if (Thread.currentThread().isInterrupted()) throw new IllegalStateException("Check failed.");
                Object[] pair = (Object[]) frameAt.invoke(Long.valueOf(i * 30L));
                Arrays.fill(frame, (byte) 0);
                byte[] frontBytes = (byte[]) pair[0];
                byte[] rearBytes = (byte[]) pair[1];
                if (frontBytes != null) System.arraycopy(frontBytes, 0, frame, 0, Math.min(10192, frontBytes.length));
                if (rearBytes != null) System.arraycopy(rearBytes, 0, frame, 10192, Math.min(1968, rearBytes.length));
                gzip.write(frame);
                int percent = (i + 1) * 100 / frames;
                if (percent != reported) {
                    reported = percent;
                    progress.invoke(percent);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        try {
            JSONObject work = new JSONObject()
                    .put("title", title)
                    .put("frames", frames)
                    .put("payload", Base64.encodeToString(packed.toByteArray(), Base64.DEFAULT));
            return work.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A media retriever opened on a picked clip; the caller releases it. */
    public static MediaMetadataRetriever openRetriever(Context context, Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
        } catch (RuntimeException e) {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
            throw e;
        }
        return retriever;
    }

    /** The frames of one side's clip for SaveVideoTask: the LED bytes at each offset from the clip's start. */
    public static FrameProducer createFrameSource(MediaMetadataRetriever retriever, Side side, VideoLightSide clip) {
        Ref.LongRef lastTime = new Ref.LongRef();
        lastTime.element = -1L;
        return new FrameProducer(clip, lastTime, retriever, new Ref.ObjectRef(), side);
    }

    /** The clip's frame nearest timeMs, scaled to at most maxWidth pixels wide; none throws the editor's can't-play text. */
    public static Bitmap extractFrame(MediaMetadataRetriever retriever, long timeMs, int maxWidth) {
        Bitmap frame = retriever.getFrameAtTime(timeMs * 1000L, MediaMetadataRetriever.OPTION_CLOSEST);
        if (frame == null) throw new IllegalStateException("无法播放这段视频，请重试");
        if (frame.getWidth() <= maxWidth) return frame;
        int height = Math.max(1, Math.round(frame.getHeight() * (float) maxWidth / frame.getWidth()));
        Bitmap scaled = Bitmap.createScaledBitmap(frame, maxWidth, height, true);
        if (scaled != frame) frame.recycle();
        return scaled;
    }

    /**
     * Where a video frame of bw x bh pixels is drawn in the lamp's frame, in side units (the frame
     * is side.ratioWidth x side.ratioHeight): scaled by the fit, then by zoom and stretch (percent),
     * and placed by x and y (percent of the free or overhanging room, 50 centres it).
     */
    public static RectF computeDrawRect(int bw, int bh, Side side, VideoLightSide clip) {
        float frameWidth = side.ratioWidth;
        float frameHeight = side.ratioHeight;
        float width;
        float height;
        if (clip.fit == FitMode.STRETCH) {
            width = frameWidth;
            height = frameHeight;
        } else {
            float sx = frameWidth / Math.max(1, bw);
            float sy = frameHeight / Math.max(1, bh);
            float scale = clip.fit == FitMode.COVER ? Math.max(sx, sy) : Math.min(sx, sy);
            width = bw * scale;
            height = bh * scale;
        }
        width = width * clip.zoom / 100f * clip.stretchX / 100f;
        height = height * clip.zoom / 100f * clip.stretchY / 100f;
        float left = (frameWidth - width) * clip.x / 100f;
        float top = (frameHeight - height) * clip.y / 100f;
        return new RectF(left, top, left + width, top + height);
    }

    /** One LED frame of the side from a video frame: drawn as computeDrawRect places it, levels 0..31 by brightness. */
    public static byte[] encodeFrame(Bitmap bitmap, Side side, VideoLightSide clip) {
        Bitmap target = Bitmap.createBitmap(side.width, side.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);
        canvas.drawColor(Color.BLACK);
        RectF rect = computeDrawRect(bitmap.getWidth(), bitmap.getHeight(), side, clip);
        float scale = (float) side.width / side.ratioWidth;
        rect.set(rect.left * scale, rect.top * scale, rect.right * scale, rect.bottom * scale);
        canvas.drawBitmap(bitmap, null, rect, new Paint(Paint.FILTER_BITMAP_FLAG));
        int[] pixels = new int[side.width * side.height];
        target.getPixels(pixels, 0, side.width, 0, 0, side.width, side.height);
        target.recycle();
        byte[] levels = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int color = pixels[i];
            int luma = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
            int level = Math.round(luma * 31 / 255f * clip.brightness / 100f);
            levels[i] = (byte) Math.max(0, Math.min(31, level));
        }
        return levels;
    }

    // The three view factories below are called only by the light editor's screens.

    /** A button tinted in the accent colour that runs onClick. */
    public static Button createTintButton(Context context, String text, Function0 onClick) {
        return createLinkButton(context, text, onClick);
    }

    /** A spinner with a short text, shown while something loads. */
    public static LinearLayout createLoadingRow(Context context, String text) {
        return (LinearLayout) createProgressRow(context, text);
    }

    /** A plain rounded surface behind a view. */
    public static Drawable createSurfaceBackground(Context context, int color, int radiusDp) {
        return createRoundedDrawable(context, color, radiusDp);
    }

    /** A time on the trim timeline, e.g. 0:03.5. */
    public static String formatMillis(long ms) {
        long tenths = Math.max(0L, ms) / 100L;
        return (tenths / 600L) + ":" + String.format(Locale.ROOT, "%02d", tenths / 10L % 60L) + "." + (tenths % 10L);
    }
}
