/*
 * Holds one fixed catalogue of vehicle signal descriptions as a static list of FieldSpec records,
 * built once when the class is initialised. Each record starts with a camel-case key, a display
 * label, a unit string and a group string, followed by a lower bound, an upper bound and a small
 * integer. Most records add six more values: two hex integers, a small integer, a fractional
 * number, an integer and a boolean. Entries are written grouped by their fourth argument, so each
 * group (energy, overview, cabin, tires, through suspension) forms one unbroken block in list
 * order.
 */
package app.installer;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * The class is abstract and declares only the static field, so it cannot be constructed directly
 * and callers read SignalCatalog.signals. Keys are all distinct in this table, so a new entry
 * needs a fresh key. Labels alone do not identify an entry: isgRpm and driveRpm both carry 转速, and
 * the torque, motor temperature, inverter temperature and power-limit labels repeat between the
 * isg and drive blocks, told apart only by key and group.
 */
public abstract class SignalCatalog {
    /**
     * The final modifier fixes only the reference; whether the list rejects later changes depends
     * on CollectionsKt.listOf. The seven-argument entries carry no hex data: the energy
     * and overview values, the tire pressures, batteryPowerKw and cellDeltaMv. Many long entries
     * share their first hex value and differ in the second. The four tire temperatures all use
     * 0x5502_43C0, with 0x002F, 0x005F, 0x0047 and 0x0077, and 0x5521_4388 is shared by
     * batteryCurrentA and both battery power limits. The 0.5 lower bound on the cell voltages
     * compiles only because that parameter accepts a floating value.
     */
    public static final List<FieldSpec> signals = CollectionsKt.listOf(
            new FieldSpec("batteryPercent", "剩余电量", "%", "energy", 0, 100, 0),
            new FieldSpec("fuelPercent", "剩余油量", "%", "energy", 0, 100, 0),
            new FieldSpec("batteryRangeKm", "纯电续航", "km", "energy", 0, 3000, 0),
            new FieldSpec("fuelRangeKm", "燃油续航", "km", "energy", 0, 3000, 0),
            new FieldSpec("odometerKm", "总里程", "km", "overview", 0, 9_999_999, 0),
            new FieldSpec("speed", "车速", "km/h", "overview", 0, 450, 0),
            new FieldSpec("cabinTemperatureC", "前排温度", "\u00B0C", "cabin", -50, 100, 1, 0x5533_80C0, 0x0197, 11, 0.1, -60, false),
            new FieldSpec("rearCabinTemperatureC", "后排温度", "\u00B0C", "cabin", -50, 100, 1, 0x5513_23C0, 0x0047, 11, 0.1, -60, false),
            new FieldSpec("tireFrontLeftBar", "左前胎压", "bar", "tires", 0, 6, 2),
            new FieldSpec("tireFrontLeftTemperatureC", "左前胎温", "\u00B0C", "tires", -50, 150, 0, 0x5502_43C0, 0x002F, 8, 1, -50, false),
            new FieldSpec("tireFrontRightBar", "右前胎压", "bar", "tires", 0, 6, 2),
            new FieldSpec("tireFrontRightTemperatureC", "右前胎温", "\u00B0C", "tires", -50, 150, 0, 0x5502_43C0, 0x005F, 8, 1, -50, false),
            new FieldSpec("tireRearLeftBar", "左后胎压", "bar", "tires", 0, 6, 2),
            new FieldSpec("tireRearLeftTemperatureC", "左后胎温", "\u00B0C", "tires", -50, 150, 0, 0x5502_43C0, 0x0047, 8, 1, -50, false),
            new FieldSpec("tireRearRightBar", "右后胎压", "bar", "tires", 0, 6, 2),
            new FieldSpec("tireRearRightTemperatureC", "右后胎温", "\u00B0C", "tires", -50, 150, 0, 0x5502_43C0, 0x0077, 8, 1, -50, false),
            new FieldSpec("lowBatteryVoltageV", "12V 电压", "V", "lowBattery", 5, 18, 2, 0x5532_D0C0, 0x0008, 9, 0.025, 5, false),
            new FieldSpec("lowBatterySoc", "12V 电量", "%", "lowBattery", 0, 100, 0, 0x5532_D0C0, 0x0007, 10, 0.1, 0, false),
            new FieldSpec("lowBatteryHealth", "12V 健康度", "%", "lowBattery", 0, 100, 0, 0x5521_6288, 0x0029, 10, 0.1, 0, false),
            new FieldSpec("batteryVoltageV", "电池总电压", "V", "battery", 0, 1000, 1, 0x5521_4188, 0x0012, 11, 0.25, 0, false),
            new FieldSpec("batteryCurrentA", "电池电流", "A", "battery", -1500, 1500, 1, 0x5521_4388, 0x0006, 15, 0.1, -1638, false),
            new FieldSpec("batteryAverageTemperatureC", "平均温度", "\u00B0C", "battery", -80, 150, 1, 0x5523_1588, 0x0006, 13, 0.1, 0, true),
            new FieldSpec("batteryMaxTemperatureC", "最高温度", "\u00B0C", "battery", -80, 150, 1, 0x5523_1588, 0x0009, 13, 0.1, 0, true),
            new FieldSpec("batteryMinTemperatureC", "最低温度", "\u00B0C", "battery", -80, 150, 1, 0x5523_1588, 0x001C, 13, 0.1, 0, true),
            new FieldSpec("cellMaxVoltageV", "最高单体电压", "V", "battery", 0.5, 6, 3, 0x5521_4588, 0x0007, 13, 0.001, 0, false),
            new FieldSpec("cellMinVoltageV", "最低单体电压", "V", "battery", 0.5, 6, 3, 0x5521_4588, 0x002F, 13, 0.001, 0, false),
            new FieldSpec("availableEnergyKwh", "可放电能量", "kWh", "battery", 0, 500, 2, 0x5522_8688, 0x0004, 13, 0.02, 0, false),
            new FieldSpec("batteryCapacityAh", "电池容量", "Ah", "battery", 0, 500, 1, 0x5524_9988, 0x0007, 16, 0.1, 0, false),
            new FieldSpec("batteryChargeLimitKw", "充电功率上限", "kW", "battery", 0, 1000, 1, 0x5521_4388, 0x0012, 11, 0.25, 0, false),
            new FieldSpec("batteryDischargeLimitKw", "放电功率上限", "kW", "battery", 0, 1000, 1, 0x5521_4388, 0x0022, 11, 0.25, 0, false),
            new FieldSpec("batteryInsulationKohm", "绝缘电阻", "k\u03A9", "battery", 0, 65534, 0, 0x5522_8888, 0x0007, 16, 1, 0, false),
            new FieldSpec("batterySoce", "电池 SOCE", "%", "battery", 0, 100, 1, 0x5521_5C88, 0x0017, 8, 0.5, 0, false),
            new FieldSpec("batteryEnergyCondition", "能量状态", "%", "battery", 0, 100, 1, 0x5522_9388, 0x003F, 8, 0.5, 0, false),
            new FieldSpec("batteryPowerKw", "电池功率", "kW", "battery", -1500, 1500, 2),
            new FieldSpec("cellDeltaMv", "单体压差", "mV", "battery", 0, 5500, 0),
            new FieldSpec("isgRpm", "转速", "rpm", "isg", 0, 24_000, 0, 0x5511_50C0, 0x00FF, 15, 1, 0, true),
            new FieldSpec("isgTorqueNm", "实际扭矩", "N\u00B7m", "isg", -8_000, 8_000, 0, 0x5511_50C0, 0x014F, 14, 1, -8_188, false),
            new FieldSpec("isgTemperatureC", "电机温度", "\u00B0C", "isg", -50, 220, 0, 0x5512_10C0, 0x004F, 8, 1, -50, false),
            new FieldSpec("isgInverterTemperatureC", "逆变器温度", "\u00B0C", "isg", -50, 220, 0, 0x5512_10C0, 0x003F, 8, 1, -50, false),
            new FieldSpec("isgDriveLimitKw", "驱动功率上限", "kW", "isg", 0, 600, 1, 0x5511_17C0, 0x01EF, 10, 0.5, 0, false),
            new FieldSpec("isgRegenLimitKw", "回收功率下限", "kW", "isg", -600, 0, 1, 0x5511_17C0, 0x01F1, 10, 0.5, -511, false),
            new FieldSpec("driveRpm", "转速", "rpm", "drive", 0, 24_000, 0, 0x5520_6088, 0x0006, 16, 1, -20_000, false),
            new FieldSpec("driveTorqueNm", "实际扭矩", "N\u00B7m", "drive", -8_000, 8_000, 0, 0x5520_4C88, 0x000F, 14, 1, -8_188, false),
            new FieldSpec("driveTemperatureC", "电机温度", "\u00B0C", "drive", -50, 220, 0, 0x5523_0588, 0x0017, 8, 1, -50, false),
            new FieldSpec("driveInverterTemperatureC", "逆变器温度", "\u00B0C", "drive", -50, 220, 0, 0x5523_0588, 0x0007, 8, 1, -50, false),
            new FieldSpec("driveDriveLimitKw", "驱动功率上限", "kW", "drive", 0, 600, 1, 0x5521_3188, 0x0029, 10, 0.5, 0, false),
            new FieldSpec("driveRegenLimitKw", "回收功率下限", "kW", "drive", -600, 0, 1, 0x5521_4888, 0x002F, 10, 0.5, -511, false),
            new FieldSpec("engineRpm", "发动机转速", "rpm", "thermal", 0, 12_000, 0, 0x5533_80C0, 0x0077, 15, 0.5, 0, false),
            new FieldSpec("engineOilPercent", "机油液位", "%", "thermal", 0, 100, 0, 0x5511_38C0, 0x00FF, 8, 0.5, 0, false),
            new FieldSpec("engineOilTemperatureC", "机油温度", "\u00B0C", "thermal", -50, 220, 0, 0x5524_0188, 0x0007, 9, 1, -100, false),
            new FieldSpec("transmissionOilTemperatureC", "变速箱油温", "\u00B0C", "thermal", -50, 220, 0, 0x5514_89C0, 0x0017, 8, 1, -60, false),
            new FieldSpec("motorCoolantTemperatureC", "电驱冷却液", "\u00B0C", "thermal", -50, 220, 0, 0x5520_6088, 0x001F, 8, 1, -40, false),
            new FieldSpec("batteryCoolantTemperatureC", "电池冷却液", "\u00B0C", "thermal", -50, 220, 1, 0x5523_3188, 0x002F, 11, 0.1, -60, false),
            new FieldSpec("chargerCoolantTemperatureC", "充电机冷却液", "\u00B0C", "thermal", -50, 220, 0, 0x5524_1188, 0x0007, 8, 1, -40, false),
            new FieldSpec("hvacPowerW", "空调总功率", "W", "consumption", 0, 100_000, 0, 0x5511_C3C0, 0x000A, 11, 1, 0, false),
            new FieldSpec("ptcPowerW", "PTC 加热功率", "W", "consumption", 0, 100_000, 0, 0x5511_20C0, 0x0101, 10, 20, 0, false),
            new FieldSpec("compressorLimitW", "压缩机功率上限", "W", "consumption", 0, 100_000, 0, 0x5524_0188, 0x0017, 8, 40, 0, false),
            new FieldSpec("coolingFanPowerW", "散热风扇", "W", "consumption", 0, 100_000, 0, 0x5512_9AC0, 0x0037, 11, 1, 0, false),
            new FieldSpec("enginePumpPowerW", "发动机水泵", "W", "consumption", 0, 100_000, 0, 0x5512_9AC0, 0x007F, 11, 1, 0, false),
            new FieldSpec("drivePumpPowerW", "电驱水泵", "W", "consumption", 0, 100_000, 0, 0x5512_9AC0, 0x0197, 12, 1, 0, false),
            new FieldSpec("heaterPumpPowerW", "加热回路水泵", "W", "consumption", 0, 100_000, 0, 0x5512_93C0, 0x014B, 12, 1, 0, false),
            new FieldSpec("batteryPumpPowerW", "电池水泵", "W", "consumption", 0, 100_000, 0, 0x5512_93C0, 0x00C7, 12, 1, 0, false),
            new FieldSpec("fuelLitres", "剩余燃油", "L", "trip", 0, 150, 1, 0x5500_56C0, 0x00B9, 10, 0.2, 0, false),
            new FieldSpec("averageFuelConsumption", "平均油耗", "L/100km", "trip", 0, 100, 1, 0x5511_71C0, 0x0047, 13, 0.1, 0, false),
            new FieldSpec("instantFuelConsumption", "瞬时油耗", "L/100km", "trip", 0, 100, 1, 0x5511_71C0, 0x01D7, 13, 0.1, 0, false),
            new FieldSpec("tripKm", "小计里程", "km", "trip", 0, 1_000_000, 1, 0x5514_50C0, 0x0037, 24, 0.1, 0, false),
            new FieldSpec("wheelFrontLeftKmh", "左前轮速", "km/h", "motion", 0, 450, 1, 0x5501_92C0, 0x00F7, 15, 0.014076000000000002, 0, false),
            new FieldSpec("wheelFrontRightKmh", "右前轮速", "km/h", "motion", 0, 450, 1, 0x5501_92C0, 0x0107, 15, 0.014076000000000002, 0, false),
            new FieldSpec("wheelRearLeftKmh", "左后轮速", "km/h", "motion", 0, 450, 1, 0x5501_92C0, 0x0127, 15, 0.014076000000000002, 0, false),
            new FieldSpec("wheelRearRightKmh", "右后轮速", "km/h", "motion", 0, 450, 1, 0x5501_92C0, 0x0137, 15, 0.014076000000000002, 0, false),
            new FieldSpec("steeringAngleDeg", "方向盘转角", "\u00B0", "motion", -1200, 1200, 1, 0x5540_5588, 0x0006, 15, 0.055952909680744456, 0, true),
            new FieldSpec("rearSteeringAngleDeg", "后轮转角", "\u00B0", "motion", -45, 45, 1, 0x5511_17C0, 0x0156, 15, 0.001, 0, true),
            new FieldSpec("longitudinalAcceleration", "纵向加速度", "m/s\u00B2", "motion", -30, 30, 1, 0x5500_61C0, 0x0097, 15, 0.0085, 0, true),
            new FieldSpec("yawRate", "横摆角速度", "\u00B0/s", "motion", -500, 500, 1, 0x5500_61C0, 0x013F, 16, 0.013988227420186114, 0, true),
            new FieldSpec("roadSlopePercent", "道路坡度", "%", "motion", -60, 60, 1, 0x5512_9AC0, 0x014F, 15, 0.01, -100, false),
            new FieldSpec("suspensionFrontLeftMm", "左前高度偏移", "mm", "suspension", -1000, 1000, 1, 0x5500_53C0, 0x0087, 15, 0.062, 0, true),
            new FieldSpec("suspensionFrontRightMm", "右前高度偏移", "mm", "suspension", -1000, 1000, 1, 0x5500_53C0, 0x00B7, 15, 0.062, 0, true),
            new FieldSpec("suspensionRearLeftMm", "左后高度偏移", "mm", "suspension", -1000, 1000, 1, 0x5500_53C0, 0x0097, 15, 0.062, 0, true),
            new FieldSpec("suspensionRearRightMm", "右后高度偏移", "mm", "suspension", -1000, 1000, 1, 0x5500_53C0, 0x00C7, 15, 0.062, 0, true),
            new FieldSpec("suspensionFrontLevelMm", "前轴水平偏移", "mm", "suspension", -1000, 1000, 1, 0x5501_E3C0, 0x007E, 15, 0.062, 0, true),
            new FieldSpec("suspensionRearLevelMm", "后轴水平偏移", "mm", "suspension", -1000, 1000, 1, 0x5501_E3C0, 0x008E, 15, 0.062, 0, true),
            new FieldSpec("pitchDeg", "车身俯仰角", "\u00B0", "suspension", -45, 45, 1, 0x5501_E3C0, 0x0063, 12, 0.007327796795582242, 0, true)
    );
}
