/*
 * The light-show editor's jobs, each run from the start as a user would, on input the
 * test makes: open the editor and leave by a bottom tab; edit a text work (rear split middle, outer
 * pattern) with its live preview; pick a video clip (the host's media retriever is given its
 * frames), trim and frame it; generate a text work and a video work; the works list with a full
 * works folder, a work's preview and its deletion; an upload, from the scanner's result, to the car's
 * light receiver stand-in at a private address inside a network namespace made here, and a QR that
 * is not the car's; a submission to the artwork library stand-in. Then the rules those jobs rest on.
 * The glyph font and the shape patterns are blank in the app's own code, so the text previews stay
 * dark: the tests check what the code then draws.
 */
package app.installer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import com.zalmevik.installer.PhoneLightActivity;
import com.zalmevik.installer.PhoneScanActivity;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stub.HttpsStandIn;
import stub.SubmissionRoute;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LightJobsTest {
    static final String TOKEN = "AbCdEfGhIjKlMnOpQrStUvWxYz0123456789-_abcd0";

    PhoneLightActivity activity;

    @Before
    public void open() {
        activity = Robolectric.buildActivity(PhoneLightActivity.class).setup().get();
    }

    @After
    public void reset() {
        ShadowMediaMetadataRetriever.reset();
    }

    // ---- open the editor, switch pages, leave by a bottom tab ----
    @Test
    public void switchesPagesAndHandsTheTabBackWhenLeaving() {
        assertEquals("文字创作", activity.page);
        assertShows(activity.getWindow().getDecorView(), "前灯 · 364×28");
        click(activity.getWindow().getDecorView(), "视频创作");
        assertEquals("视频创作", activity.page);
        assertShows(activity.getWindow().getDecorView(), "选择视频");
        click(activity.getWindow().getDecorView(), "文字创作");
        assertEquals("文字创作", activity.page);

        click(activity.getWindow().getDecorView(), "我的");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("我的", shadowOf(activity).getResultIntent().getStringExtra("tab"));
    }

    // ---- text lights per side, kept in the draft and shown in the preview ----
    @Test
    public void textEditsOfTheRearAreKeptAndPreviewed() throws Exception {
        click(activity.getWindow().getDecorView(), "后灯");
        assertEquals(Side.REAR, activity.side);
        assertShows(activity.getWindow().getDecorView(), "后灯 · 246×8，四段显示");
        choose("后灯中段", "左右分开");
        assertTrue(activity.splitMiddle);
        assertEquals("一路平安", ((TextLightSide) activity.middleSpecs.get(0)).text);
        assertEquals("保持车距", ((TextLightSide) activity.middleSpecs.get(1)).text);
        choose("编辑中段", "右中");
        assertEquals(1, activity.middleIndex);
        field("文字").setText("GO 2");
        assertEquals("GO 2", ((TextLightSide) activity.middleSpecs.get(1)).text);
        choose("动效", "向左滚动");
        assertEquals(MotionType.SCROLL_LEFT, ((TextLightSide) activity.middleSpecs.get(1)).motion);
        choose("外侧图案位置", SegmentTable.segments.get(3).label);
        choose("图案动效", "流水");
        assertEquals(1, activity.outerIndex);
        assertEquals(PatternMotion.CHASE, ((OuterPattern) activity.outerPatterns.get(1)).motion);

        JSONObject draft = new JSONObject(activity.getSharedPreferences("light-creation", 0).getString("draft", null));
        assertEquals("GO 2", draft.getJSONArray("middle").getJSONObject(1).getString("text"));
        // The live preview renders a whole rear frame; the blank font and shapes leave it dark.
        PixelPreviewView lamp = find(activity.getWindow().getDecorView(), PixelPreviewView.class);
        byte[] frame = (byte[]) lamp.pixelSource.invoke();
        assertEquals(246 * 8, frame.length);
        assertEquals(0, sum(frame));
        // A new screen reads the draft back.
        PhoneLightActivity again = Robolectric.buildActivity(PhoneLightActivity.class).setup().get();
        assertTrue(again.splitMiddle);
        assertEquals("GO 2", ((TextLightSide) again.middleSpecs.get(1)).text);
        assertEquals(Side.REAR, again.side);
    }

    // ---- pick a clip, its poster and LED preview, trim and frame it ----
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPickedClipIsTrimmedFramedAndPreviewed() throws Exception {
        Uri clip = giveClip("drive.mp4", 42_000L, Color.WHITE, 100L, 15_000L);
        click(activity.getWindow().getDecorView(), "视频创作");
        pickClip(clip);

        VideoLightSide front = (VideoLightSide) activity.videoClips.get(Side.FRONT);
        assertEquals(clip, front.uri);
        assertEquals(42_000L, front.duration);
        assertEquals(15_000L, front.end);
        assertEquals("drive.mp4", front.label);
        VideoPreviewView stage = find(activity.getWindow().getDecorView(), VideoPreviewView.class);
        assertNotNull(stage.poster);
        PixelPreviewView lamp = find(activity.getWindow().getDecorView(), PixelPreviewView.class);
        byte[] led = (byte[]) lamp.pixelSource.invoke();
        assertEquals(364 * 28, led.length);
        assertEquals(31, led[364 * 14 + 182]);
        // Brightness halves the levels; fit and reset keep the draft.
        SeekBarTouch.set(activity, "亮度", 50);
        assertEquals(50, front.brightness);
        assertEquals(16, ((byte[]) lamp.pixelSource.invoke())[364 * 14 + 182]);
        choose("画面适配", "拉伸");
        assertEquals(FitMode.STRETCH, front.fit);
        click(activity.getWindow().getDecorView(), "重置画面");
        assertEquals(FitMode.COVER, front.fit);
        // The trim handles move by 100 ms steps from the keyboard.
        TrimTimelineView timeline = find(activity.getWindow().getDecorView(), TrimTimelineView.class);
        timeline.startHandle.onKeyDown(android.view.KeyEvent.KEYCODE_DPAD_RIGHT,
                new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(100L, front.start);
        // The handle's frame is shown on the stage.
        waitFor(() -> activity.playbackController != null && timeline.getPlayhead() == null && stage.poster != null);
        JSONObject draft = new JSONObject(activity.getSharedPreferences("light-creation", 0).getString("draft", null));
        assertEquals(clip.toString(), draft.getJSONObject("videos").getJSONObject("FRONT").getString("uri"));
    }

    // ---- generate a text work and a video work ----
    @Test
    public void generatingSavesTheWorkAsALightFile() throws Exception {
        field("文字").setText("HELLO");
        click(activity.getWindow().getDecorView(), "生成作品");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertShows(dialog.getWindow().getDecorView(), "生成前后灯作品");
        assertEquals("HELLO", field(dialog.getWindow().getDecorView(), "作品名称").getText().toString());
        click(dialog.getWindow().getDecorView(), "生成");
        finishBusy();

        File[] works = worksDir().listFiles();
        assertEquals(1, works.length);
        assertTrue(works[0].getName().startsWith("HELLO · ") && works[0].getName().endsWith(".zalmevik-light"));
        JSONObject work = new JSONObject(new String(Files.readAllBytes(works[0].toPath()), StandardCharsets.UTF_8));
        assertEquals("HELLO", work.getString("title"));
        assertEquals(activity.textLength * 1000 / 30, work.getInt("frames"));
        assertEquals(work.getInt("frames") * 12160, unpack(work).length);
        // The new work opens in its preview dialog.
        assertShows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "导出作品文件");
    }

    @Test
    public void generatingAVideoWorkSamplesTheClip() throws Exception {
        generateFrontWork(giveClip("sea.mp4", 900L, Color.GRAY, 30L, 900L), "海");

        File[] works = worksDir().listFiles();
        assertEquals(1, works.length);
        JSONObject work = new JSONObject(new String(Files.readAllBytes(works[0].toPath()), StandardCharsets.UTF_8));
        assertEquals("海", work.getString("title"));
        assertEquals(30, work.getInt("frames"));
        assertEquals(30 * 12160, unpack(work).length);
        // With a rear clip the work lasts as long as the shorter clip.
        works[0].delete();
        click(activity.getWindow().getDecorView(), "后灯");
        pickClip(giveClip("wave.mp4", 600L, Color.WHITE, 30L, 600L));
        click(activity.getWindow().getDecorView(), "生成作品");
        finishBusy();
        works = worksDir().listFiles();
        assertEquals(1, works.length);
        assertEquals(20, new JSONObject(new String(Files.readAllBytes(works[0].toPath()), StandardCharsets.UTF_8)).getInt("frames"));
    }

    // ---- works list (a full folder), preview, delete after confirming ----
    @Test
    public void aFullWorksFolderListsNewestFirstRefusesMoreAndDeletes() throws Exception {
        for (int i = 0; i < 30; i++) {
            File file = writeWork("作品" + i, 2);
            file.setLastModified(1_700_000_000_000L + i * 1000L);
        }
        activity.rebuildUi(0);
        List<TextView> rows = texts(activity.getWindow().getDecorView(), "作品");
        assertEquals("作品29", rows.get(0).getText().toString().split(" · ")[0]);
        assertEquals(30, rows.size());

        field("文字").setText("MORE");
        click(activity.getWindow().getDecorView(), "生成作品");
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "生成");
        finishBusy();
        assertEquals("已保存 30 份作品，请先删除一份", ShadowToast.getTextOfLatestToast());
        assertEquals(30, worksDir().listFiles().length);

        rows.get(0).performClick();
        finishBusy();
        Dialog preview = ShadowDialog.getLatestDialog();
        assertShows(preview.getWindow().getDecorView(), "作品29");
        assertShows(preview.getWindow().getDecorView(), "暂停预览");
        click(preview.getWindow().getDecorView(), "删除作品");
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确认删除");
        assertEquals(29, worksDir().listFiles().length);
        assertFalse(preview.isShowing());
    }

    // ---- upload to the car's receiver; a QR that is not the car's ----
    @Test
    public void aQrThatIsNotTheCarsOrNoSingleWifiIsRefused() throws Exception {
        File work = writeWork("晚安", 1);
        oneWifiNetwork();
        for (String text : new String[]{"http://8.8.8.8:8080/#" + TOKEN, "https://192.168.4.1:8080/#" + TOKEN,
                "http://192.168.4.1/#" + TOKEN, "http://192.168.4.1:8080/#short", "WIFI:S:car;P:12345678;;"}) {
            handBack(openWorkAndScan(work), text);
            finishBusy();
            assertEquals(text, "请扫描 ZalmeVik 的接收灯语二维码", ShadowToast.getTextOfLatestToast());
        }
        shadowOf(activity.getSystemService(ConnectivityManager.class)).clearAllNetworks();
        handBack(openWorkAndScan(work), "http://192.168.4.1:8080/#" + TOKEN);
        finishBusy();
        assertEquals("请先连接车机 Wi-Fi 或热点", ShadowToast.getTextOfLatestToast());
    }

    /** the work goes to the car's receiver, at a private address, over the one Wi-Fi network. */
    @Test
    @Config(shadows = WifiNetworkShadow.class)
    public void aWorkIsSentToTheCarOverTheOneWifi() throws Exception {
        File work = writeWork("晚安", 1);
        oneWifiNetwork();
        File received = Files.createTempDirectory("car").toFile();
        try (LightReceiverNet car = new LightReceiverNet(received, TOKEN)) {
            handBack(openWorkAndScan(work), car.qr(TOKEN));
            finishBusy();
            assertEquals("车机已接收，打开「我的创作」即可查看", ShadowToast.getTextOfLatestToast());
            assertArrayEquals(Files.readAllBytes(work.toPath()), Files.readAllBytes(new File(received, "晚安.zalmevik-light").toPath()));
        }
    }

    /** The host's part: Android opens a URL on a Network through its libcore, which the JVM lacks. */
    @Implements(Network.class)
    public static class WifiNetworkShadow extends ShadowNetwork {
        @Implementation
        protected java.net.URLConnection openConnection(java.net.URL url) throws java.io.IOException {
            return url.openConnection();
        }
    }

    // ---- submit to the artwork library after the rights confirmation ----
    @Test
    public void aSubmissionIsConfirmedSentAndAnswered() throws Exception {
        File work = writeWork("星河", 4);
        File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "stand-in");
        SubmissionRoute library = new SubmissionRoute(folder);
        try (HttpsStandIn server = new HttpsStandIn(folder).add(library)) {
            submit(work);
            assertEquals("已提交，等待审核", ShadowToast.getTextOfLatestToast());
            assertEquals(1, library.count());
            assertTrue(server.requests().contains("POST submissions.example/api/lights/submit"));
            library.publishAll();
            submit(work);
            assertEquals("这份作品已在素材库上架", ShadowToast.getTextOfLatestToast());
            // A file that is not a work: the server's error text.
            File broken = new File(worksDir(), "坏 · 1.zalmevik-light");
            Files.write(broken.toPath(), "{\"title\":\"坏\",\"frames\":2,\"payload\":\"AAAA\"}".getBytes(StandardCharsets.UTF_8));
            new WorkAction(activity, broken, 5).invoke();
            finishBusy();
            assertEquals("作品文件无法读取", ShadowToast.getTextOfLatestToast());
        }
    }

    // ---- the rules the jobs rest on ----

    /** The checks before a work is saved: a title, and a front clip for a video work. */
    @Test
    public void generationChecksTheTextsAndTheTitle() throws Exception {
        // With the blank font every text fits; the title starts from the first line of text, and a
        // title is required.
        field("文字").setText("  ");
        click(activity.getWindow().getDecorView(), "生成作品");
        EditText title = field(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "作品名称");
        assertEquals("一路平安", title.getText().toString());
        title.setText(" ");
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "生成");
        finishBusy();
        assertEquals("请输入作品名称", ShadowToast.getTextOfLatestToast());
        // A video work needs a front clip.
        click(activity.getWindow().getDecorView(), "视频创作");
        field("作品名称").setText("空");
        click(activity.getWindow().getDecorView(), "生成作品");
        finishBusy();
        assertEquals("请为前灯选择视频", ShadowToast.getTextOfLatestToast());
    }

    /** A clip that cannot be played shows its error text and keeps the old clip. */
    @Test
    public void aClipWithoutFramesEndsInItsMessage() throws Exception {
        Uri broken = Uri.fromFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), "broken.mp4"));
        click(activity.getWindow().getDecorView(), "视频创作");
        pickClip(broken);
        assertEquals("无法播放这段视频，请重试", ShadowToast.getTextOfLatestToast());
        assertNull(((VideoLightSide) activity.videoClips.get(Side.FRONT)).uri);
    }

    /** A clip frame that cannot be read ends the video work's generation in the clip's error text. */
    @Test
    public void aVideoWorkWithAFrameMissingEndsInItsMessage() throws Exception {
        generateFrontWork(giveClip("gap.mp4", 900L, Color.GRAY, 30L, 450L), "缺");
        assertEquals("无法播放这段视频，请重试", ShadowToast.getTextOfLatestToast());
        assertEquals(0, worksDir().listFiles().length);
    }

    /** A work file keeps frames in 12160-byte steps; decoding flags a rear lamp only when it is lit. */
    @Test
    public void aWorkDecodesToItsFramesAndSides() throws Exception {
        File dark = writeWork("暗", 2);
        kotlin.Triple decoded = (kotlin.Triple) new ArtworkTask(dark, 0).invoke();
        assertEquals("暗", decoded.getFirst());
        assertEquals(2 * 12160, ((byte[]) decoded.getSecond()).length);
        assertEquals(Boolean.FALSE, decoded.getThird());
        byte[][] lit = {new byte[10192], new byte[1968]};
        lit[1][5] = 31;
        byte[] file = PhoneBinding.encodeVideoPayload("亮", 30, false, at -> lit, percent -> kotlin.Unit.INSTANCE, -1);
        File bright = new File(worksDir(), "亮 · 2.zalmevik-light");
        Files.write(bright.toPath(), file);
        assertEquals(Boolean.TRUE, ((kotlin.Triple) new ArtworkTask(bright, 0).invoke()).getThird());
    }

    // ---- helpers ----

    static long sum(byte[] bytes) {
        long total = 0;
        for (byte b : bytes) total += b;
        return total;
    }

    File worksDir() {
        return new File(activity.getFilesDir(), "light-creations");
    }

    /** A work file as SaveVideoTask writes it, with frames dark frames. */
    File writeWork(String title, int frames) throws Exception {
        byte[] file = PhoneBinding.encodeVideoPayload(title, frames * 30L, false,
                at -> new byte[][]{new byte[10192], new byte[1968]}, percent -> kotlin.Unit.INSTANCE, -1);
        File work = new File(worksDir(), title + " · " + System.nanoTime() + ".zalmevik-light");
        worksDir().mkdirs();
        Files.write(work.toPath(), file);
        return work;
    }

    static byte[] unpack(JSONObject work) throws Exception {
        byte[] packed = Base64.decode(work.getString("payload"), Base64.DEFAULT);
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(packed)))) {
            return in.readAllBytes();
        }
    }

    /**
     * A clip the host's media retriever plays: its duration and, every stepMs up to untilMs, a
     * frame of one colour (a new bitmap each, as a real retriever hands out).
     */
    Uri giveClip(String name, long durationMs, int color, long stepMs, long untilMs) {
        Uri uri = Uri.fromFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), name));
        DataSource source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        for (long ms = 0; ms <= untilMs; ms += stepMs) {
            Bitmap frame = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
            frame.eraseColor(color);
            ShadowMediaMetadataRetriever.addFrame(source, ms * 1000L, frame);
        }
        return uri;
    }

    void pickClip(Uri uri) throws Exception {
        click(activity.getWindow().getDecorView(), "选择视频");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals("video/*", picker.intent.getType());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        finishBusy();
        waitFor(() -> activity.previewJob == null);
    }

    /** Video creation: picks the clip for the front, names the work and generates it for the front alone. */
    void generateFrontWork(Uri clip, String title) throws Exception {
        click(activity.getWindow().getDecorView(), "视频创作");
        pickClip(clip);
        field("作品名称").setText(title);
        click(activity.getWindow().getDecorView(), "生成作品");
        Dialog ask = ShadowDialog.getLatestDialog();
        assertShows(ask.getWindow().getDecorView(), "后灯还没有制作，确定只生成前灯作品吗？");
        click(ask.getWindow().getDecorView(), "仅生成前灯");
        finishBusy();
    }

    void oneWifiNetwork() {
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        shadowOf(manager).clearAllNetworks();
        Network wifi = org.robolectric.shadows.ShadowNetwork.newInstance(7);
        shadowOf(manager).addNetwork(wifi, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(manager).setNetworkCapabilities(wifi, capabilities);
    }

    /** Opens the work's preview, clicks "扫码发送到车机" and returns the scanner intent it started. */
    Intent openWorkAndScan(File work) throws Exception {
        new WorkAction(activity, work, 0).invoke();
        finishBusy();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "扫码发送到车机");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PhoneScanActivity.class.getName(), started.intent.getComponent().getClassName());
        return started.intent;
    }

    /** Opens the scan screen with the scanner intent, then hands back what the library returns for a decoded QR code. */
    void handBack(Intent scan, String text) {
        PhoneScanActivity scanner = Robolectric.buildActivity(PhoneScanActivity.class, scan).setup().get();
        scanner.setResult(Activity.RESULT_OK, CaptureManager.resultIntent(
                new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null), null));
        scanner.finish();
        shadowOf(activity).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    void submit(File work) throws Exception {
        new WorkAction(activity, work, 0).invoke();
        finishBusy();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "分享到灯语素材库");
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertShows(confirm.getWindow().getDecorView(), "提交后由管理员审核，通过后所有人都能看到和下载。请仅分享你有权公开分发的作品。");
        click(confirm.getWindow().getDecorView(), "确认并提交");
        finishBusy();
    }

    /** Runs the main looper until the busy task and the work it posted are done. */
    void finishBusy() throws Exception {
        waitFor(() -> activity.pendingTask == null);
    }

    void waitFor(java.util.function.BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("background work did not finish");
    }

    /** Picks option in the ChoiceButton labelled label, through its popup. */
    void choose(String label, String option) {
        ChoiceButton button = null;
        for (ChoiceButton each : all(activity.getWindow().getDecorView(), ChoiceButton.class)) {
            if (each.label.equals(label)) button = each;
        }
        assertNotNull(label, button);
        button.performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        click(popup.getContentView(), option);
        shadowOf(Looper.getMainLooper()).idle();
    }

    EditText field(String description) {
        return field(activity.getWindow().getDecorView(), description);
    }

    static EditText field(View root, String description) {
        for (EditText each : all(root, EditText.class)) {
            if (description.contentEquals(String.valueOf(each.getContentDescription()))) return each;
        }
        throw new AssertionError("no field " + description);
    }

    static void assertShows(View root, String text) {
        assertNotNull(text, findText(root, text));
    }

    static void click(View root, String text) {
        View view = findText(root, text);
        assertNotNull(text, view);
        while (view != null && !view.hasOnClickListeners()) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        assertNotNull("clickable " + text, view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static List<TextView> texts(View view, String prefix) {
        List<TextView> found = new ArrayList<>();
        for (TextView each : all(view, TextView.class)) {
            if (each.getText().toString().startsWith(prefix) && !(each instanceof EditText)) found.add(each);
        }
        return found;
    }

    static <T extends View> T find(View root, Class<T> type) {
        List<T> found = all(root, type);
        assertFalse(type.getSimpleName(), found.isEmpty());
        return found.get(0);
    }

    static <T extends View> List<T> all(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(all(group.getChildAt(i), type));
        }
        return found;
    }

    /** Moves the SeekBar described as label as a user's drag would. */
    static final class SeekBarTouch {
        static void set(PhoneLightActivity activity, String label, int value) {
            for (android.widget.SeekBar bar : all(activity.getWindow().getDecorView(), android.widget.SeekBar.class)) {
                if (label.contentEquals(String.valueOf(bar.getContentDescription()))) {
                    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, value - 10, true);
                    bar.setProgress(value - 10);
                    return;
                }
            }
            throw new AssertionError("no slider " + label);
        }
    }
}
