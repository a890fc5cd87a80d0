/*
 * Builds a read-only phone dashboard from one telemetry JSON object. It stacks, from top to
 * bottom, a gear/speed/odometer summary card, the passed-in outerRoot, energy gauges, cabin
 * temperatures, a four-tire grid around a car image, one collapsible panel per signal group, and a
 * footnote. Every reading passes through findNumber, which consults fieldMap and the live flag,
 * and then through formatValue, which turns it into text or a dash. The group panels remember
 * whether they are expanded in the "phone-dashboard" SharedPreferences, keyed by group name. All
 * views are built in the constructor, so fieldMap is assigned before any findNumber call.
 */
package app.installer;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalmevik.installer.PhoneActivity;
import com.zalmevik.installer.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class DashboardView extends LinearLayout {
    /**
     * Raw telemetry object; when it is null every reading shows as a dash.
     */
    public final JSONObject data;
    /**
     * When false, findNumber returns null for every key, so the whole dashboard renders dashes
     * even if data is present.
     */
    public final boolean live;
    /**
     * Catalog fields keyed by TelemetryField.key, in catalog order; a later catalog entry with a
     * duplicate key overwrites an earlier one. Supplies range limits, precision and labels.
     */
    public final LinkedHashMap<String, TelemetryField> fieldMap;

    public DashboardView(PhoneActivity context, JSONObject jsonObject, boolean live, LinearLayout outerRoot) {
        super(context);
        this.data = jsonObject;
        this.live = live;
        // Index the signal catalog by key
        Iterable signals = SignalCatalog.signals;
        int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(signals, 10));
        // LinkedHashMap keeps catalog order; the initial capacity is floored at 16.
        LinkedHashMap<String, TelemetryField> map = new LinkedHashMap<>(capacity < 16 ? 16 : capacity);
        for (Object signal : signals) {
            map.put(((TelemetryField) signal).key, (TelemetryField) signal);
        }
        this.fieldMap = map;
        // The summary, panels and footnote stack top to bottom.
        setOrientation(LinearLayout.VERTICAL);
        JSONObject jSONObject;
        String gear;
        // Only a known gear letter from live data is shown
        if (!this.live || (jSONObject = this.data) == null || (gear = jSONObject.optString("gear")) == null
                || !CollectionsKt.listOf(new String[]{"P", "R", "N", "D"}).contains(gear)) {
            gear = null;
        }
        LinearLayout summaryCard = new LinearLayout(context);
        summaryCard.setOrientation(LinearLayout.VERTICAL);
        summaryCard.setPadding(PhoneBinding.dpToPx(context, 14), PhoneBinding.dpToPx(context, 12), PhoneBinding.dpToPx(context, 14), PhoneBinding.dpToPx(context, 12));
        summaryCard.setBackground(PhoneBinding.roundedBackground(context, Theme.palette.surface, 12));
        summaryCard.setPadding(dp(14), 0, dp(14), 0);
        // A null gear shows the em dash, the same placeholder formatValue returns for a missing
        // reading, so anything outside P, R, N and D looks like no signal.
        final String gearText = gear == null ? "—" : gear;
        // Speed and odometer check findNumber first, so the unit suffix is appended only to a real
        // number; a missing speed gives just the dash rather than "— km/h".
        final String speedText = findNumber("speed") != null ? formatValue("speed") + " km/h" : "—";
        final String odometerText = findNumber("odometerKm") != null ? formatValue("odometerKm") + " km" : "—";
        // Three label/value pairs become rows: the label on the left takes the spare width with
        // weight 1, and the value sits on the right.
        Iterator<Pair> iterator = CollectionsKt.listOf(new Pair[]{new Pair("挡位", gearText), new Pair("车速", speedText), new Pair("总里程", odometerText)}).iterator();
        int index = 0;
        while (iterator.hasNext()) {
            Pair pair = iterator.next();
            int nextIndex = index + 1;
            // Guards against the running index wrapping past Integer.MAX_VALUE; with three entries
            // it never triggers.
            if (index < 0) {
                CollectionsKt.throwIndexOverflow();
            }
            String labelText = (String) pair.getFirst();
            String valueText = (String) pair.getSecond();
            // A 1dp divider goes before every row except the first, so three rows get two
            // dividers.
            if (index > 0) {
                View divider = new View(context);
                divider.setBackgroundColor(Theme.palette.divider);
                summaryCard.addView(divider, new LinearLayout.LayoutParams(-1, dp(1)));
            }
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(dp(54));
            TextView textView = PhoneBinding.createLabel(context, labelText, 16, 0, 8);
            row.addView(textView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            // Dash values are drawn in the secondary colour so missing readings look muted.
            row.addView(PhoneBinding.createTextViewDp(context, valueText, 16, Intrinsics.areEqual(valueText, "—") ? Theme.palette.secondary : Theme.palette.text, true));
            summaryCard.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            index = nextIndex;
        }
        PhoneBinding.addWithBottomMargin(this, summaryCard, 12);
        PhoneBinding.addWithBottomMargin(this, outerRoot, 14);
        LinearLayout energyPanel = PhoneBinding.createPanel(context);
        addSectionHeader(energyPanel, "续航与能源", "电 / 油独立续航", Theme.palette.accent.primary);
        LinearLayout energyGauges = new LinearLayout(context);
        // Each gauge takes a percentage and a range reading, and either may be null when no valid
        // reading exists; the two gauges share the row equally at 152dp tall.
        UsageGaugeView batteryGauge = new UsageGaugeView(context, "剩余电量", findNumber("batteryPercent"), findNumber("batteryRangeKm"), Theme.palette.accent.primary);
        energyGauges.addView(batteryGauge, new LinearLayout.LayoutParams(0, dp(152), 1.0f));
        UsageGaugeView fuelGauge = new UsageGaugeView(context, "剩余油量", findNumber("fuelPercent"), findNumber("fuelRangeKm"), Theme.palette.fuel);
        energyGauges.addView(fuelGauge, new LinearLayout.LayoutParams(0, dp(152), 1.0f));
        energyPanel.addView(energyGauges);
        PhoneBinding.addWithBottomMargin(this, energyPanel, 12);
        LinearLayout cabinPanel = PhoneBinding.createPanel(context);
        addSectionHeader(cabinPanel, "座舱温度", "实际温度", Theme.palette.info);
        // Both cabin keys must exist in fieldMap, because getValue throws NoSuchElementException
        // for a key the catalog lacks.
        List<String> cabinKeys = CollectionsKt.listOf(new String[]{"cabinTemperatureC", "rearCabinTemperatureC"});
        ArrayList<LinearLayout> cabinCells = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(cabinKeys, 10));
        for (String cabinKey : cabinKeys) {
            cabinCells.add(buildMetric(MapsKt.getValue(this.fieldMap, cabinKey).label, formatValue(cabinKey), "°C", Theme.palette.info));
        }
        addRows(cabinPanel, cabinCells);
        PhoneBinding.addWithBottomMargin(this, cabinPanel, 12);
        LinearLayout tirePanel = PhoneBinding.createPanel(context);
        addSectionHeader(tirePanel, "轮胎状态", "胎压 / 胎温", Theme.palette.info);
        LinearLayout tireGrid = new LinearLayout(context);
        tireGrid.setGravity(Gravity.CENTER_VERTICAL);
        // The grid runs left column, car image, right column; the image has weight 1.05, so it is
        // slightly wider than each tire column, and the position strings become part of the tire
        // keys.
        tireGrid.addView(buildTireColumn(context, this, "左前", "左后", "FrontLeft", "RearLeft"), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        ImageView carPlan = new ImageView(context);
        carPlan.setImageResource(R.drawable.ic_silhouette_car_top);
        carPlan.setScaleType(ImageView.ScaleType.FIT_CENTER);
        carPlan.setContentDescription("车头朝上，胎压按车轮位置排列");
        LinearLayout.LayoutParams carParams = new LinearLayout.LayoutParams(0, dp(192), 1.05f);
        carParams.setMarginStart(dp(8));
        carParams.setMarginEnd(dp(8));
        tireGrid.addView(carPlan, carParams);
        tireGrid.addView(buildTireColumn(context, this, "右前", "右后", "FrontRight", "RearRight"), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        tirePanel.addView(tireGrid);
        PhoneBinding.addWithBottomMargin(this, tirePanel, 12);
        // Each pair maps a TelemetryField.group value to a panel title. Panels appear in this
        // list's order, and a group with no catalog fields still gets a panel reading 0/0.
        List<Pair> sections = CollectionsKt.listOf(new Pair[]{new Pair("trip", "行程与油耗"), new Pair("battery", "动力电池"), new Pair("lowBattery", "12V 蓄电池"), new Pair("isg", "电机 1 · ISG"), new Pair("drive", "电机 2 · 驱动"), new Pair("thermal", "发动机与热管理"), new Pair("consumption", "空调与辅助能耗"), new Pair("motion", "行驶与转向"), new Pair("suspension", "悬架与车身姿态")});
        // Each section's boolean is read under its group key and defaults to collapsed.
        SharedPreferences prefs = context.getSharedPreferences("phone-dashboard", Context.MODE_PRIVATE);
        for (Pair section : sections) {
            String sectionKey = (String) section.getFirst();
            String title = (String) section.getSecond();
            Iterable catalog = SignalCatalog.signals;
            ArrayList<TelemetryField> fields = new ArrayList<>();
            // Fields keep catalog order, which is also the order their metric cells appear in the
            // panel.
            for (Object element : catalog) {
                if (Intrinsics.areEqual(((TelemetryField) element).group, sectionKey)) {
                    fields.add((TelemetryField) element);
                }
            }
            // Number of fields in this section that currently have a reading
            int readingCount = 0;
            for (TelemetryField field : fields) {
                // Counts only the fields whose value passes findNumber; the throw fires only if
                // the count wraps past Integer.MAX_VALUE.
                if (findNumber(field.key) != null && ++readingCount < 0) {
                    throw new ArithmeticException("Count overflow has happened.");
                }
            }
            LinearLayout panel = PhoneBinding.createPanel(context);
            int tint;
            // Thermal and consumption use the fuel tint, motion and suspension use the info tint,
            // and every other group uses the primary accent.
            switch (sectionKey) {
                case "thermal":
                    tint = Theme.palette.fuel;
                    break;
                case "motion":
                    tint = Theme.palette.info;
                    break;
                case "consumption":
                    tint = Theme.palette.fuel;
                    break;
                case "suspension":
                    tint = Theme.palette.info;
                    break;
                default:
                    tint = Theme.palette.accent.primary;
                    break;
            }
            // The note shows readings over fields; for example, 3 valid values among 7 fields
            // gives "3/7". The returned header row becomes the click target and holds the chevron.
            LinearLayout heading = addSectionHeader(panel, title, readingCount + "/" + fields.size(), tint);
            final ImageView chevron = new ImageView(context);
            chevron.setImageDrawable(PhoneBinding.createIconDrawable(context));
            chevron.setColorFilter(Theme.palette.secondary);
            // The chevron is skipped by screen readers
            // because the heading's description already states the expanded state.
            chevron.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams chevronParams = new LinearLayout.LayoutParams(dp(24), dp(24));
            chevronParams.setMarginStart(dp(8));
            heading.addView(chevron, chevronParams);
            final LinearLayout details = new LinearLayout(context);
            details.setOrientation(LinearLayout.VERTICAL);
            ArrayList<LinearLayout> metrics = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(fields, 10));
            for (TelemetryField field : fields) {
                metrics.add(buildMetric(field.label, formatValue(field.key), field.unit, Theme.palette.text));
            }
            addRows(details, metrics);
            // Only the battery panel adds a note that current and power keep the sign the vehicle
            // reports.
            if (sectionKey.equals("battery")) {
                details.addView(PhoneBinding.createLabel(context, "电流与功率保留车辆报告的正负方向", 10, Theme.palette.secondary, 16));
            }
            panel.addView(details);
            // The saved state is applied before the click listener is attached, so each panel
            // starts expanded or collapsed as stored.
            applyExpanded(details, chevron, heading, title, readingCount, prefs.getBoolean(sectionKey, false));
            heading.setFocusable(true);
            heading.setMinimumHeight(dp(40));
            heading.setBackground(Theme.rippleBackground(context, 0, 12));
            // The listener receives the same views, count and title as applyExpanded, together
            // with prefs and the group key.
            heading.setOnClickListener(new PanelToggleListener(details, prefs, sectionKey, chevron, heading, title, readingCount));
            LinearLayout.LayoutParams panelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            Context context2 = getContext();
            Intrinsics.checkNotNullExpressionValue(context2, "getContext(...)");
            // The margin is converted with the view's own context, which yields the same pixels as
            // dp(12).
            panelParams.bottomMargin = PhoneBinding.dpToPx(context2, 12);
            addView(panel, panelParams);
        }
        // The closing note says a dash means no valid signal was obtained and that the vehicle's
        // own instruments take precedence; it is added last with no bottom margin.
        TextView footnote = PhoneBinding.createLabel(context, "— 表示本次未获取有效信号。数据仅供查看，以原车仪表及告警为准。", 11, Theme.palette.secondary, 16);
        PhoneBinding.addWithBottomMargin(this, footnote, 0);
    }

    // Shows or hides a section's details and updates its chevron and description
    public static final void applyExpanded(LinearLayout details, ImageView chevron, LinearLayout heading, String title, int readingCount, boolean expanded) {
        // A collapsed section takes no space. The chevron sits at
        // 270 degrees when open and 90 when closed. The description gives screen readers the
        // reading count and the action a tap will take.
        details.setVisibility(expanded ? View.VISIBLE : View.GONE);
        chevron.setRotation(expanded ? 270.0f : 90.0f);
        heading.setContentDescription(title + "，" + readingCount + " 项有读数，" + (expanded ? "点击收起" : "点击展开"));
    }

    /**
     * Stacks the front tire cell above the rear one with a 10dp gap; frontPosition and
     * rearPosition are spliced into telemetry keys by buildTireCell.
     */
    public static final LinearLayout buildTireColumn(PhoneActivity context, DashboardView dashboardView, String frontLabel, String rearLabel, String frontPosition, String rearPosition) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        LinearLayout frontCell = buildTireCell(context, dashboardView, frontLabel, frontPosition);
        LinearLayout.LayoutParams frontParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        Context columnContext = column.getContext();
        Intrinsics.checkNotNullExpressionValue(columnContext, "getContext(...)");
        frontParams.bottomMargin = PhoneBinding.dpToPx(columnContext, 10);
        column.addView(frontCell, frontParams);
        column.addView(buildTireCell(context, dashboardView, rearLabel, rearPosition), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return column;
    }

    /**
     * Builds one tire tile, with pressure in large text plus a bar suffix and the temperature
     * below it. Keys are composed from position, so "FrontLeft" reads tireFrontLeftBar and
     * tireFrontLeftTemperatureC. A key missing from the catalog, or without a valid reading, shows
     * a dash.
     */
    public static final LinearLayout buildTireCell(PhoneActivity context, DashboardView dashboardView, String positionLabel, String position) {
        final LinearLayout cell = new LinearLayout(context);
        cell.setOrientation(LinearLayout.VERTICAL);
        // The tile is at least 78dp tall even when both values are dashes.
        cell.setGravity(Gravity.CENTER);
        cell.setMinimumHeight(dashboardView.dp(78));
        cell.setPadding(dashboardView.dp(6), dashboardView.dp(10), dashboardView.dp(6), dashboardView.dp(10));
        cell.setBackground(PhoneBinding.roundedBackground(context, Theme.palette.well, 8));
        String pressureText = dashboardView.formatValue("tire" + position + "Bar");
        String temperatureText = dashboardView.formatValue("tire" + position + "TemperatureC");
        LinearLayout pressureRow = new LinearLayout(context);
        pressureRow.setGravity(Gravity.CENTER);
        // Baseline alignment lines up the large value and the smaller "bar" suffix on their text
        // baseline.
        pressureRow.setBaselineAligned(true);
        TextView pressureValue = PhoneBinding.createLabel(context, pressureText, 22, 0, 24);
        pressureValue.setGravity(Gravity.CENTER);
        pressureValue.setIncludeFontPadding(false);
        pressureRow.addView(pressureValue);
        TextView pressureSuffix = PhoneBinding.createLabel(context, "bar", 12, Theme.palette.secondary, 16);
        pressureSuffix.setIncludeFontPadding(false);
        LinearLayout.LayoutParams pressureSuffixParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        pressureSuffixParams.setMarginStart(dashboardView.dp(4));
        pressureRow.addView(pressureSuffix, pressureSuffixParams);
        cell.addView(pressureRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView tempText = PhoneBinding.createLabel(context, temperatureText + " °C", 18, Theme.palette.secondary, 16);
        tempText.setGravity(Gravity.CENTER);
        tempText.setIncludeFontPadding(false);
        LinearLayout.LayoutParams tempLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tempLayoutParams.topMargin = dashboardView.dp(6);
        cell.addView(tempText, tempLayoutParams);
        // The description repeats the dash when a reading is missing, so screen readers announce
        // the same text that is shown.
        cell.setContentDescription(positionLabel + " 胎压 " + pressureText + " bar，胎温 " + temperatureText + " °C");
        return cell;
    }

    /**
     * Converts dp to pixels, rounding half up. For example, 14dp at density 2.75 gives 38.5 + 0.5
     * = 39.0, which is cast to 39.
     */
    public final int dp(int value) {
        Context context = getContext();
        Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
        return (int) ((value * context.getResources().getDisplayMetrics().density) + 0.5f);
    }

    /**
     * Returns a dash when findNumber yields null. Otherwise getValue cannot miss, since findNumber
     * returns a number only for keys in fieldMap. The odometer uses grouping and no decimals, so
     * 12345.6 gives "12,346"; other keys use the field's precision, so precision 1 turns 23.46
     * into "23.5". Locale.US fixes the decimal point and the grouping comma.
     */
    public final String formatValue(String key) {
        Double findNumber = findNumber(key);
        if (findNumber != null) {
            double number = findNumber.doubleValue();
            TelemetryField field = MapsKt.getValue(this.fieldMap, key);
            String pattern = Intrinsics.areEqual(key, "odometerKm") ? "%,.0f" : "%." + field.precision + "f";
            Locale US = Locale.US;
            // Avoid printing tiny values as -0
            double d = Math.abs(number) < 1.0E-5d ? 0.0d : number;
            Object[] objArr = {Double.valueOf(d)};
            return String.format(US, pattern, Arrays.copyOf(objArr, 1));
        }
        return "—";
    }

    // Lays out the cells two per row
    public final void addRows(LinearLayout parent, ArrayList<LinearLayout> cells) {
        // Splits the cells into chunks of two in order, so five cells give rows [0,1], [2,3] and
        // [4]; the capacity is the ceiling of size/2.
        int size = cells.size();
        ArrayList<List<LinearLayout>> rows = new ArrayList<>(size / 2 + (size % 2 == 0 ? 0 : 1));
        // start >= 0 stops the loop if stepping by two wraps the int; count is clamped to 2, so
        // only the last chunk can hold a single cell.
        for (int start = 0; start >= 0 && start < size; start += 2) {
            int count = size - start;
            if (2 <= count) {
                count = 2;
            }
            ArrayList<LinearLayout> chunk = new ArrayList<>(count);
            for (int offset = 0; offset < count; offset++) {
                chunk.add(cells.get(offset + start));
            }
            rows.add(chunk);
        }
        for (List<LinearLayout> row : rows) {
            LinearLayout rowView = new LinearLayout(getContext());
            int cellIndex = 0;
            for (View view : row) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                // Only the first cell of a row gets the 8dp end margin, which forms the gap
                // between the pair.
                if (cellIndex == 0) {
                    params.setMarginEnd(dp(8));
                }
                rowView.addView(view, params);
                cellIndex++;
            }
            // A lone last cell is paired with an empty weight-1 spacer, so it keeps half the row
            // width instead of stretching across.
            if (row.size() == 1) {
                rowView.addView(new View(getContext()), new LinearLayout.LayoutParams(0, 1, 1.0f));
            }
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rowParams.bottomMargin = dp(8);
            parent.addView(rowView, rowParams);
        }
    }

    /**
     * Appends a header row to parent, made of a 3x18dp tinted bar, the title taking the remaining
     * width, and a small note on the right. It returns the row so callers can add more views; the
     * group panels use this to attach the chevron.
     */
    public final LinearLayout addSectionHeader(LinearLayout parent, String title, String note, int tint) {
        LinearLayout head = new LinearLayout(getContext());
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setMinimumHeight(dp(28));
        View bar = new View(getContext());
        Context context = bar.getContext();
        Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
        bar.setBackground(PhoneBinding.roundedBackground(context, tint, 2));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(3), dp(18));
        params.setMarginEnd(dp(9));
        head.addView(bar, params);
        Context context2 = getContext();
        Intrinsics.checkNotNullExpressionValue(context2, "getContext(...)");
        head.addView(PhoneBinding.createLabel(context2, title, 16, 0, 8), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        Context context3 = getContext();
        Intrinsics.checkNotNullExpressionValue(context3, "getContext(...)");
        head.addView(PhoneBinding.createLabel(context3, note, 11, Theme.palette.secondary, 16));
        LinearLayout.LayoutParams headParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        headParams.bottomMargin = dp(10);
        parent.addView(head, headParams);
        return head;
    }

    /**
     * Builds a tile with label, value and unit stacked on the well background. The value uses
     * accent unless it is the dash, and the content description joins all three separated by
     * spaces.
     */
    public final LinearLayout buildMetric(String label, String value, String unit, int accent) {
        LinearLayout metric = new LinearLayout(getContext());
        metric.setOrientation(LinearLayout.VERTICAL);
        metric.setPadding(dp(10), dp(10), dp(10), dp(10));
        Context context = metric.getContext();
        Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
        metric.setBackground(PhoneBinding.roundedBackground(context, Theme.palette.well, 8));
        Context context2 = metric.getContext();
        Intrinsics.checkNotNullExpressionValue(context2, "getContext(...)");
        metric.addView(PhoneBinding.createLabel(context2, label, 11, Theme.palette.secondary, 16));
        Context context3 = metric.getContext();
        Intrinsics.checkNotNullExpressionValue(context3, "getContext(...)");
        TextView valueView = PhoneBinding.createTextViewDp(context3, value, 23, Intrinsics.areEqual(value, "—") ? Theme.palette.secondary : accent, true);
        valueView.setPadding(0, dp(4), 0, 0);
        valueView.setSingleLine();
        // The single-line value shrinks from 23 down to 16 in steps of 1 instead of wrapping.
        valueView.setAutoSizeTextTypeUniformWithConfiguration(16, 23, 1, TypedValue.COMPLEX_UNIT_SP);
        metric.addView(valueView);
        Context context4 = metric.getContext();
        Intrinsics.checkNotNullExpressionValue(context4, "getContext(...)");
        metric.addView(PhoneBinding.createLabel(context4, unit, 10, Theme.palette.secondary, 16));
        metric.setContentDescription(label + " " + value + " " + unit);
        return metric;
    }

    // Returns the live reading for a known key, or null if absent or outside the field's range
    public final Double findNumber(String key) {
        // Unknown keys and non-live views both return null, so callers treat them exactly like a
        // missing reading.
        TelemetryField field = this.fieldMap.get(key);
        if (field == null || !this.live) {
            return null;
        }
        JSONObject jsonObject = this.data;
        if (jsonObject == null) {
            return null;
        }
        // optDouble yields NaN when the key is absent or not numeric. NaN fails the abs comparison
        // below, and so do infinities, so both become null.
        double value = jsonObject.optDouble(key);
        Double safe = Double.valueOf(value);
        // The reading must lie in the closed range from nominal to projection; with nominal 0 and
        // projection 100, 100.0 passes and 100.1 gives null.
        if (Math.abs(value) <= Double.MAX_VALUE && value <= field.projection && field.nominal <= value) {
            return safe;
        }
        return null;
    }

}
