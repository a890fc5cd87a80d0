/*
 * Runs one of several deferred tasks chosen by the integer kind, with target holding the object
 * that task acts on; run() casts target back to the type that kind needs. Kind 0 rebuilds the
 * whole installer screen from the shared InstallFlow state. It sets step rows, button enablement
 * and labels, a summary title and hint, download progress, the single primary action and the
 * diagnostics card, in that order, because later steps read text and enablement set by earlier
 * ones. Kind 5 renders the phone update screen from PhoneBinding or UpdateManager and rebuilds
 * release notes only when their content key changes. The other kinds close a socket or connection,
 * refresh a view, cancel a retry, expire a standby route or fire a deferred action.
 */
package app.installer

import android.view.View
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import app.rtc.DataChannelLink
import app.rtc.PreconnectManager
import app.rtc.StandbyRoute
import app.deferred.DeferredActionTrigger
import app.scanner.ScannerSupport
import com.zalmevik.installer.InstallerActivity
import com.zalmevik.installer.InstallerCarReleaseActivity
import com.zalmevik.installer.InstallerHomeActivity
import com.zalmevik.installer.PhoneUpdateActivity
import com.journeyapps.barcodescanner.BarcodeView
import java.net.HttpURLConnection
import java.net.Socket
import java.net.SocketTimeoutException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern

/**
 * kind picks the branch in run(), and target must be exactly the type that branch casts to, or
 * run() throws ClassCastException.
 */
class ActivityDelegate(@JvmField val kind: Int, @JvmField val target: Any) : Runnable {

    /**
     * Builds a kind-2 task, whose run() closes the given socket.
     */
    constructor(holder: DiagnosticConnection, socket: Socket) : this(2, socket)

    // primaryAction is lateinit on the activity; rendering waits until it has been set
    private fun hasPrimaryAction(activity: InstallerActivity): Boolean = try {
        // The bare read is the whole check: an unset lateinit throws, and the value read is
        // discarded.
        activity.primaryAction
        true
    } catch (e: UninitializedPropertyAccessException) {
        false
    }

    override fun run() {
        when (kind) {
            0 -> {
                val activity = target as InstallerActivity
                // Returns before touching any view unless the activity is started, not destroyed
                // and has primaryAction, since the end of this branch writes to primaryAction.
                if (!activity.started || activity.isDestroyed || !hasPrimaryAction(activity)) return
                // busy and statusText are read once here. activeStatus is compared against later
                // data, but several checks below re-read InstallFlow.busy directly.
                val busy = InstallFlow.busy
                val activeStatus = InstallFlow.statusText
                // Each index addresses stepNumbers, stepRows, stepStatuses and stepSpinners
                // together, so each of those lists needs at least as many entries as
                // InstallFlow.steps.
                InstallFlow.steps.forEachIndexed { index, state ->
                    val done = state == TaskState.SUCCESS
                    val running = state == TaskState.RUNNING
                    val failed = state == TaskState.FAILED
                    // Colour precedence is failed, then done or running with the accent, then the
                    // secondary text colour for pending steps.
                    val color = when {
                        failed -> Theme.palette.danger
                        done || running -> InstallerActivity.accentColor()
                        else -> activity.secondaryTextColor
                    }
                    // A finished step shows a check mark; any other step shows its 1-based
                    // position, so index 2 shows "3".
                    activity.stepNumbers[index].text = if (done) "✓" else (index + 1).toString()
                    // The number is hidden only for the running step while busy, where the spinner
                    // from the last line of the loop takes its place; INVISIBLE keeps its layout
                    // space.
                    activity.stepNumbers[index].visibility = if (running && busy) View.INVISIBLE else View.VISIBLE
                    activity.stepNumbers[index].setTextColor(color)
                    activity.stepNumbers[index].background = when {
                        failed -> activity.createRoundedDrawable(Theme.palette.dangerFill, 16)
                        done -> activity.createRoundedDrawable(Theme.palette.accent.fill, 16)
                        else -> null
                    }
                    activity.stepRows[index].background = if (running && busy) activity.createRoundedDrawable(Theme.palette.surface, 14) else null
                    // Only three states get their own label; every other state falls to the
                    // pending label.
                    activity.stepStatuses[index].text = when (state) {
                        TaskState.SUCCESS -> "已完成"
                        TaskState.RUNNING -> "进行中"
                        TaskState.FAILED -> "未完成"
                        else -> "待处理"
                    }
                    activity.stepStatuses[index].setTextColor(color)
                    activity.stepSpinners[index].visibility = if (running && busy) View.VISIBLE else View.GONE
                }

                // The rebind button shows only with no recovery pending, and only while binding or
                // once ready with a known installed code.
                activity.bind.visibility = if (!InstallFlow.hasRecovery && (InstallFlow.binding || (InstallFlow.ready && InstallFlow.latestPackage?.installedCode != null))) View.VISIBLE else View.GONE
                activity.bind.text = "重新绑定（替换原手机）"
                activity.bind.isEnabled = !busy && !InstallFlow.hasRecovery
                val pendingRestore = InstallFlow.hasRecovery
                val phase = InstallFlow.recoveryPhase
                // The restriction button shows in the PREPARED phase, or while transferring when
                // no restore is pending.
                activity.restriction.visibility = if (phase == RecoveryPhase.PREPARED || (!pendingRestore && InstallFlow.transferring)) View.VISIBLE else View.GONE
                activity.resumeInstall.text = "重启后继续安装"
                activity.resumeInstall.visibility = if (phase == RecoveryPhase.WAIT_BOOT) View.VISIBLE else View.GONE
                activity.restoreVerifier.visibility = if (pendingRestore) View.VISIBLE else View.GONE
                // The label depends on whether a recovery phase is known: a null phase with a
                // pending restore gets the end-recovery label.
                activity.restoreVerifier.text = if (pendingRestore && phase == null) "结束安装恢复" else "恢复校验并取消续装"
                activity.reboot.visibility = if (phase == RecoveryPhase.WAIT_BOOT || phase == RecoveryPhase.WAIT_RESTORE_BOOT) View.VISIBLE else View.GONE
                // All four recovery buttons are disabled while busy, whether or not they are
                // visible.
                for (button in listOf(activity.restriction, activity.resumeInstall, activity.restoreVerifier, activity.reboot)) {
                    button.isEnabled = !busy
                }
                activity.advanced.isEnabled = !busy
                activity.check.isEnabled = !busy
                // Install needs no pending restore, not busy, ready, and isNewer() returning true;
                // a null latestPackage disables it.
                activity.install.isEnabled = !pendingRestore && !busy && InstallFlow.ready && (InstallFlow.latestPackage?.isNewer() == true)
                // The check button gets brand fill and accent text only when it is idle and not
                // ready, making it the emphasised action before connecting.
                activity.check.background = activity.createRoundedDrawable(when {
                    busy -> Theme.palette.surface
                    InstallFlow.ready -> Theme.palette.surface
                    else -> Theme.palette.accent.fill
                }, 16)
                activity.check.setTextColor(when {
                    busy -> activity.primaryTextColor
                    InstallFlow.ready -> activity.primaryTextColor
                    else -> InstallerActivity.accentColor()
                })
                activity.check.text = if (InstallFlow.ready) "重新检查连接" else "连接车机"
                // A pending restore overrides both connect labels set on the line above.
                if (pendingRestore) activity.check.text = "检查安装恢复进度"
                val package_ = InstallFlow.latestPackage
                // With a known installed code that is not newer, installed > code picks the
                // "current is newer" label. For example, installed 120 against code 118 picks it,
                // and equal codes pick up to date.
                activity.install.text = when {
                    package_ != null -> {
                        val version = package_.name
                        val installed = package_.installedCode
                        when {
                            installed == null -> "安装 ZalmeVik $version"
                            !package_.isNewer() -> if (installed > package_.code) "当前版本较新" else "已是最新版本"
                            else -> "更新至 $version"
                        }
                    }
                    else -> "安装 ZalmeVik"
                }

                // Captured after the labels above are set, so summary hints quote the buttons'
                // current text.
                val nudgeSource = activity.check.text.toString()
                val installSource = activity.install.text.toString()
                val rawStatus = InstallFlow.statusText
                // The first matching branch wins. While busy, status substrings are tested in a
                // fixed order, so a status mentioning both binding and download gets the binding
                // summary.
                val summary = when {
                    InstallFlow.busy -> {
                        // Appends the first percentage in the status, so a status with "42%" gives
                        // " 42%" and no match gives an empty suffix.
                        val progressMatch = Pattern.compile("\\d+%").matcher(rawStatus)
                        val firstMatch = if (progressMatch.find()) " ${progressMatch.group()}" else ""
                        when {
                            rawStatus.startsWith("更新成功") || rawStatus.startsWith("安装成功") -> SummaryItem("ZalmeVik 安装已完成", "正在完成收尾，无需重复安装。")
                            rawStatus.contains("授权") && (rawStatus.contains("等待") || rawStatus.contains("允许")) -> SummaryItem("等待调试授权", "请在车机授权弹窗中点“允许”。")
                            rawStatus.contains("请求重启") -> SummaryItem("正在请求重启", "保持手机连接车辆热点，将自动重连并继续安装。")
                            rawStatus.contains("恢复安装校验") -> SummaryItem("正在恢复校验", "请稍候，完成后会提示下一步。")
                            rawStatus.contains("绑定") -> SummaryItem("正在绑定手机", "请稍候，无需重复点击。")
                            rawStatus.contains("下载") -> SummaryItem("正在下载安装包$firstMatch", "请稍候，无需重复点击。")
                            rawStatus.contains("传输到") -> SummaryItem("正在传输安装包$firstMatch", "请稍候，保持连接。")
                            rawStatus.contains("核对安装包") -> SummaryItem("正在核对安装包", "请稍候，保持连接。")
                            rawStatus.contains("正在安装") -> SummaryItem("正在安装 ZalmeVik", "请稍候，保持连接。")
                            rawStatus.contains("处理安装限制") || rawStatus.contains("正在核验厂商安装校验并保存续装进度") -> SummaryItem("正在准备安装", "请稍候，完成后会提示重启。")
                            // Only when no status keyword matched do these phase and step checks
                            // apply; steps[1] requires at least two steps.
                            InstallFlow.hasRecovery && InstallFlow.recoveryPhase == RecoveryPhase.WAIT_RESTORE_BOOT -> SummaryItem("正在检查恢复状态", "请稍候，无需重复点击。")
                            InstallFlow.steps[1] == TaskState.SUCCESS -> SummaryItem("正在检查安装状态", "请稍候，无需重复点击。")
                            else -> SummaryItem("正在连接车机", "请稍候；出现授权弹窗时点“允许”。")
                        }
                    }
                    // The restore phases have their own summaries in the next branch.
                    InstallFlow.hasRecovery && InstallFlow.recoveryPhase != RecoveryPhase.RESTORING && InstallFlow.recoveryPhase != RecoveryPhase.WAIT_RESTORE_BOOT -> when (InstallFlow.recoveryPhase) {
                        RecoveryPhase.PREPARED -> SummaryItem("安装限制处理未完成", "点“处理安装限制”重试；原数据和绑定保留。")
                        // Only restoreBootPending == true picks the resume summary; false and null
                        // both fall to the wait-for-reboot summary.
                        RecoveryPhase.WAIT_BOOT -> if (InstallFlow.restoreBootPending == true) {
                            SummaryItem("等待继续安装", "点“重启后继续安装”。")
                        } else {
                            SummaryItem("等待车机重启", "点“检查重启状态”或“重启车机”。")
                        }
                        RecoveryPhase.INSTALLING -> SummaryItem("等待核对安装结果", "点“检查结果并重试安装”；先核对已装版本，不重复安装已完成的包。")
                        else -> SummaryItem("等待检查安装结果", "点“$nudgeSource”继续，原数据和绑定保留。")
                    }
                    InstallFlow.hasRecovery -> {
                        when (InstallFlow.recoveryPhase) {
                            RecoveryPhase.WAIT_BOOT -> {
                                if (rawStatus.contains("当前用户已切换") || rawStatus.contains("状态发生异常") || rawStatus.contains("请先恢复")) {
                                    SummaryItem("续装条件未满足", "点“恢复校验并取消续装”。")
                                } else if (rawStatus.startsWith("有未结束") || rawStatus.contains("重启后可继续安装")) {
                                    SummaryItem("等待继续安装", "重启后重新打开助手。")
                                } else {
                                    SummaryItem("等待车机重启", "点“重启车机”或手动重启，启动后重新打开助手。")
                                }
                            }
                            RecoveryPhase.WAIT_RESTORE_BOOT -> {
                                if (rawStatus.contains("原状态尚未恢复") || rawStatus.contains("恢复校验未通过")) {
                                    SummaryItem("校验恢复未完成", "点“恢复校验并取消续装”重试。")
                                } else {
                                    SummaryItem("校验恢复待确认", "已重启请点“检查安装恢复进度”；未重启先点“重启车机”。")
                                }
                            }
                            RecoveryPhase.RESTORING -> SummaryItem("校验恢复未完成", "点“恢复校验并取消续装”重试。")
                            else -> SummaryItem("有待恢复的任务", "点“恢复校验并取消续装”。")
                        }
                    }
                    // Outside recovery, the two restore-result status prefixes are tested before
                    // the binding, transferring and failure flags.
                    rawStatus.startsWith("安装校验已恢复并核验") -> SummaryItem("安装校验已恢复", "点“$nudgeSource”确认 ZalmeVik 安装状态。")
                    rawStatus.startsWith("已恢复安装校验，已取消") -> SummaryItem("已恢复校验并取消续装", "点“$nudgeSource”重新检查安装状态。")
                    InstallFlow.binding -> SummaryItem("手机绑定未完成", "请确认绑定状态后重试。")
                    InstallFlow.transferring -> SummaryItem("本次安装受到限制", "可重新检查并重试正常安装；处理安装限制在更多操作中。")
                    // A failure is either any failed step or a status line ending in the
                    // incomplete marker followed by a newline.
                    InstallFlow.steps.any { it == TaskState.FAILED } || rawStatus.contains(" 未完成\n") -> SummaryItem("本次操作未完成", "点“$nudgeSource”重试。")
                    InstallFlow.ready && InstallFlow.latestPackage?.isNewer() == true -> SummaryItem("车机已连接", "点“$installSource”。")
                    InstallFlow.ready && InstallFlow.latestPackage?.installedCode != null -> SummaryItem("ZalmeVik 已安装", "从车机应用列表打开 ZalmeVik。")
                    else -> SummaryItem("等待连接车机", "点“$nudgeSource”开始。")
                }

                // The last saved phone-side verification is only looked up when idle, not ready
                // and with no restore pending.
                val phoneRecord = when {
                    busy || InstallFlow.ready || pendingRestore -> null
                    else -> VersionStore.INSTANCE.find(activity)
                }
                // Only the generic waiting title is replaced: it becomes the saved version, or the
                // not-installed text when the version is null.
                activity.statusTitle.text = if (phoneRecord != null && summary.title == "等待连接车机") {
                    phoneRecord.version?.let { "上次核验 · v$it" } ?: "上次核验 · 未安装 ZalmeVik"
                } else summary.title
                // checkedAt is used as epoch milliseconds by Date and is shown as MM-dd HH:mm in
                // the default locale. With no record, orEmpty() adds nothing.
                val comparison = phoneRecord?.let {
                    "\n核验于 ${SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(it.checkedAt))}"
                }.orEmpty()
                activity.status.text = "${summary.next}$comparison"

                activity.install.alpha = if (activity.install.isEnabled) 1f else 0.65f
                activity.install.background = activity.createRoundedDrawable(if (activity.install.isEnabled) Theme.palette.accent.fill else Theme.palette.surface, 16)
                activity.install.setTextColor(if (activity.install.isEnabled) InstallerActivity.accentColor() else activity.secondaryTextColor)

                activity.connectionMode.isEnabled = !busy
                activity.host.isEnabled = !busy && activity.manualEndpoint
                activity.port.isEnabled = !busy && activity.manualEndpoint
                // download progress only counts while it belongs to the status shown at the start of this pass
                val activeDownload = InstallFlow.lastStatus
                    ?.takeIf { it.second == activeStatus }
                    ?.let { (it.third as Number).toInt() }
                    ?.takeIf { busy && it in 0..100 }
                // A live download overrides the title and hint chosen above.
                if (activeDownload != null) {
                    activity.statusTitle.text = "正在下载车机应用"
                    activity.status.text = "下载完成后将校验并继续安装"
                    activity.progressValue.text = "$activeDownload%"
                    activity.progress.progress = activeDownload
                }
                activity.progressValue.visibility = if (activeDownload != null) View.VISIBLE else View.GONE
                // The bar always mirrors the percentage label's visibility.
                activity.progress.visibility = activity.progressValue.visibility
                // The generic loader appears only while busy with no download and no running step,
                // since a running step already shows its own spinner.
                activity.recoveryLoading.visibility = if (busy && activeDownload == null && InstallFlow.steps.none { it == TaskState.RUNNING }) View.VISIBLE else View.GONE
                // Picks which existing button the primary action mirrors. Recovery uses the phase
                // and the three-way restoreBootPending, and a null result means nothing is left to
                // do.
                activity.clickedButton = when {
                    InstallFlow.hasRecovery -> when (InstallFlow.recoveryPhase) {
                        null -> activity.check
                        RecoveryPhase.WAIT_BOOT -> when (InstallFlow.restoreBootPending) {
                            true -> activity.resumeInstall
                            false -> activity.reboot
                            null -> activity.inspectAction
                        }
                        RecoveryPhase.WAIT_RESTORE_BOOT -> when (InstallFlow.restoreBootPending) {
                            true -> activity.check
                            false -> activity.reboot
                            null -> activity.inspectAction
                        }
                        else -> activity.restoreVerifier
                    }
                    InstallFlow.pendingReboot -> activity.check
                    // Ready, installed and not newer, with no binding, yields no action, which is
                    // checked before install enablement.
                    InstallFlow.ready && InstallFlow.latestPackage?.installedCode != null && InstallFlow.latestPackage?.isNewer() == false && !InstallFlow.binding -> null
                    activity.install.isEnabled -> activity.install
                    InstallFlow.ready && InstallFlow.latestPackage?.installedCode != null && !InstallFlow.binding -> null
                    else -> activity.check
                }
                // Copies the chosen button's text, so it must run after every label above;
                // pendingReboot overrides it with a status-check label.
                activity.primaryAction.text = when {
                    activity.clickedButton == null -> "返回首页"
                    InstallFlow.pendingReboot -> "检查 ZalmeVik 安装状态"
                    else -> activity.clickedButton!!.text
                }
                // Hidden and disabled while busy; the more-actions entry also needs at least one
                // item from moreActionItems().
                activity.primaryAction.visibility = if (InstallFlow.busy) View.GONE else View.VISIBLE
                activity.primaryAction.isEnabled = !InstallFlow.busy
                activity.moreActions.visibility = if (!InstallFlow.busy && activity.moreActionItems().isNotEmpty()) View.VISIBLE else View.GONE
                // When idle, the chosen button rewrites the hint and in some cases the title,
                // replacing the summary text.
                if (!InstallFlow.busy) {
                    activity.status.text = when (activity.clickedButton) {
                        null -> "从车机应用列表打开 ZalmeVik，或点“返回首页”。"
                        activity.reboot -> "点“重启车机”，或手动重启后重新打开本助手。"
                        activity.restoreVerifier -> "点“恢复校验并取消续装”重试。"
                        else -> "点“${activity.primaryAction.text}”${if (activity.clickedButton == activity.inspectAction) "确认下一步。" else "继续。"}"
                    }
                    if (activity.clickedButton == null) activity.statusTitle.text = "ZalmeVik 已安装"
                    if (InstallFlow.hasRecovery && activity.clickedButton == activity.inspectAction) activity.statusTitle.text = "待确认重启状态"
                    if (InstallFlow.hasRecovery && activity.clickedButton == activity.resumeInstall) activity.statusTitle.text = "等待继续安装"
                    // The WAIT_BOOT phase is labelled as the first reboot; any other recovery
                    // phase reaching reboot is labelled as the second.
                    if (InstallFlow.hasRecovery && activity.clickedButton == activity.reboot) activity.statusTitle.text = when (InstallFlow.recoveryPhase) {
                        RecoveryPhase.WAIT_BOOT -> "等待第一次重启"
                        else -> "等待第二次重启"
                    }
                }

                // A non-null localFailure becomes the diagnostics text when idle and forces the
                // connection-failure title and hint.
                val localFailure = activity.localFailure
                val error = when {
                    busy -> ""
                    localFailure == null -> {
                        // The details are split at most once at the marker and reversed, then the
                        // status lines are appended. For example, details "A", marker, "B" with
                        // status "B\nC" yields "B\nA\nC".
                        val details = InstallFlow.details
                        if (details.isNotBlank() || activeStatus.contains("未完成") || activeStatus.contains("被系统中断")) {
                            // latest section first, then the status lines; repeated lines are shown once
                            val lines = ArrayList<String>()
                            val candidates = (details.split("\n\n最近一次：\n", limit = 2)
                                .asReversed()
                                .asSequence()
                                .flatMap { it.lines() } + activeStatus.lineSequence())
                                .map { it.trim() }
                                .filterNot { it.isBlank() }
                            for (line in candidates) {
                                // Duplicates are compared ignoring case, and the first occurrence
                                // keeps its position.
                                if (lines.none { seen -> seen.equals(line, ignoreCase = true) }) lines += line
                            }
                            lines.joinToString("\n")
                        } else ""
                    }
                    else -> localFailure
                }
                if (localFailure != null && !busy) {
                    activity.statusTitle.text = "暂时无法连接"
                    activity.status.text = "请检查连接后重试。"
                }
                // Writes and scrolls back to top only when the text changes, so repeated passes
                // keep the user's scroll position.
                if (activity.diagnostics.text.toString() != error) {
                    activity.diagnostics.text = error
                    (activity.diagnostics.parent as View).scrollTo(0, 0)
                }
                // Blank text, including the empty busy case, hides the card.
                activity.diagnosticsCard.visibility = if (error.isNullOrBlank()) View.GONE else View.VISIBLE
            }
            1 -> {
                val activity = target as InstallerCarReleaseActivity
                // Kind 1 only asks the release activity to refresh its content.
                activity.refreshContent()
            }
            2 -> {
                val socket = target as Socket
                // Any failure from close() is swallowed by runCatching.
                runCatching { socket.close() }
            }
            3 -> {
                val activity = target as InstallerHomeActivity
                activity.populateContent()
            }
            4 -> {
                val connection = target as HttpURLConnection
                // Kind 4 disconnects the HTTP connection held as target.
                connection.disconnect()
            }
            5 -> {
                val activity = target as PhoneUpdateActivity
                // Does nothing unless the activity is resumed and not destroyed.
                if (activity.isDestroyed || !activity.isResumed) return
                // Car mode shows the car offer from PhoneBinding; otherwise the phone's own offer
                // comes from UpdateManager.
                if (activity.isCarMode()) {
                    val offer = PhoneBinding.buildStatus(activity)
                    activity.versionText.text = offer?.let { "v${it.name}" }.orEmpty()
                    // Precedence is checking, then a check-incomplete status, then a missing
                    // offer, then an unknown installed code, then the code comparison.
                    activity.statusText.text = when {
                        UpdateManager.checking -> "正在读取版本内容…"
                        UpdateManager.status.contains("检查未完成") -> UpdateManager.status
                        offer == null -> "暂未取得车机版本，可重新检查"
                        offer.installedCode == null -> "已发布 ${offer.name} · 安装版本待连接核验"
                        // Equal codes count as up to date, for example installed 200 against code
                        // 200.
                        offer.installedCode >= offer.code -> "已是最新版本"
                        else -> "发现新版本 ${offer.name}"
                    }
                    // Red is used only when the shown text starts with the check-incomplete
                    // prefix.
                    activity.statusText.setTextColor(if (activity.statusText.text.startsWith("检查未完成")) Theme.palette.danger else PhoneBinding.accentColor())
                    activity.busyIndicator.visibility = if (UpdateManager.checking) View.VISIBLE else View.GONE
                    activity.progressBar.visibility = View.GONE
                    activity.checkUpdateButton.text = "打开安装助手"
                    activity.checkUpdateButton.isEnabled = true
                    // Updates the recheck button kept from an earlier pass, since an unchanged key
                    // returns before a new one is built.
                    activity.actionButton?.isEnabled = !UpdateManager.checking
                    val nextMessage = "car|${offer?.code}|${offer?.installedCode}|${offer?.releaseNotes}"
                    // Returns before clearing releaseBody when code, installed code and notes are
                    // unchanged; the state, progress and buttons above are already updated.
                    if (nextMessage == activity.displayedText) return
                    activity.displayedText = nextMessage
                    activity.contentLayout.removeAllViews()
                    if (offer != null) {
                        activity.contentLayout.addView(
                            PhoneBinding.createReleaseNotes(
                                activity,
                                "车机版本发布",
                                "让每一次出发，更从容",
                                offer.installedName ?: "待连接核验",
                                offer.name,
                                offer.releaseNotes,
                                "安装助手会核对实际安装版本，再由你确认更新。",
                                "v${offer.name}"
                            )
                        )
                    } else {
                        activity.contentLayout.addView(
                            PhoneBinding.createLabel(activity, "联网后可查看车机版本与更新内容。", 14, Theme.palette.secondary, 16)
                        )
                    }
                    // Stored in actionButton so later passes that return early can still toggle
                    // its enablement.
                    val rechecking = PhoneBinding.createLinkButton(activity, "重新检查", PhoneUpdateAction(activity, 6))
                    rechecking.isEnabled = !UpdateManager.checking
                    activity.actionButton = rechecking
                    activity.contentLayout.addView(
                        rechecking,
                        LinearLayout.LayoutParams(-1, PhoneBinding.dpToPx(activity, 48)).apply {
                            topMargin = PhoneBinding.dpToPx(activity, 16)
                        }
                    )
                } else {
                    // Phone mode shows the UpdateManager status text as is.
                    activity.statusText.text = UpdateManager.status
                    activity.statusText.setTextColor(
                        if (activity.statusText.text.startsWith("更新未完成") || activity.statusText.text.startsWith("检查未完成")) {
                            Theme.palette.danger
                        } else PhoneBinding.accentColor()
                    )
                    activity.busyIndicator.visibility = if (UpdateManager.checking) View.VISIBLE else View.GONE
                    val progress = UpdateManager.downloadProgress
                    // The download bar needs both checking and a known progress; a null progress
                    // sets the bar to 0.
                    activity.progressBar.visibility = if (UpdateManager.checking && progress != null) View.VISIBLE else View.GONE
                    activity.progressBar.progress = progress ?: 0
                    activity.checkUpdateButton.isEnabled = !UpdateManager.checking
                    var shown = UpdateManager.offer
                    // A null offer counts as code 0 here, so it is never treated as newer.
                    val newerAvailable = (shown?.code ?: 0L) > 186L
                    // Label precedence is checking (download or check), then a ready APK, then a
                    // newer offer, then a plain check.
                    activity.checkUpdateButton.text = when {
                        UpdateManager.checking -> if (progress != null) "正在下载…" else "正在检查…"
                        UpdateManager.readyApk != null -> "安装新版本"
                        newerAvailable -> "重试下载"
                        else -> "检查更新"
                    }
                    // Without a newer offer, the notes shown come from currentOffer instead.
                    if (!newerAvailable) shown = UpdateManager.currentOffer
                    // The key combines sha, notes and the newer flag, so switching between a newer
                    // offer and the current offer rebuilds the body.
                    val nextMessage = "${shown?.sha}|${shown?.releaseNotes}|$newerAvailable"
                    if (nextMessage == activity.displayedText) return
                    activity.displayedText = nextMessage
                    activity.contentLayout.removeAllViews()
                    if (shown != null) {
                        activity.contentLayout.addView(
                            PhoneBinding.createReleaseNotes(
                                activity,
                                if (newerAvailable) "手机版更新" else "当前版本预览",
                                "新体验，随手可得",
                                "1.20.0",
                                shown.version,
                                shown.releaseNotes,
                                "仅更新手机应用，保留车辆绑定与设置",
                                if (newerAvailable) "v1.20.0  →  v${shown.version}" else "v1.20.0"
                            )
                        )
                    } else {
                        activity.contentLayout.addView(
                            PhoneBinding.createLabel(activity, "当前版本 v1.20.0 的更新内容暂未取得，联网检查后可在这里查看。", 14, Theme.palette.secondary, 16)
                        )
                    }
                }
            }
            6 -> {
                val view = target as View
                // Kind 6 requests focus only for a view that is attached, shown and enabled.
                if (!view.isAttachedToWindow || !view.isShown || !view.isEnabled) return
                view.requestFocus()
            }
            7 -> {
                val link = target as DataChannelLink
                // Removes the pending retry callback first, then sends message type 4 with an
                // empty payload.
                link.handler.removeCallbacks(link.retryTask)
                link.send(4, ByteArray(0))
            }
            8 -> {
                val manager = target as PreconnectManager
                // Kind 8 finishes warm-up with both arguments null.
                manager.finishWarm(null, null)
            }
            9 -> {
                val route = target as StandbyRoute
                // Locking the route makes the delegate check and fail() one step for any code that
                // also synchronizes on it. The timeout applies only if no delegate was set.
                synchronized(route) {
                    if (route.delegate == null) {
                        route.fail(SocketTimeoutException("Standby deadline"))
                    }
                }
            }
            10 -> {
                val controller = target as Ref.ObjectRef<*>
                // The controller's target must be a BarcodeView, or the cast throws.
                ScannerSupport.refresh(controller.element as BarcodeView)
            }
            else -> {
                // Any other kind expects a DeferredActionTrigger; pending is cleared before
                // perform(), so it already reads false while the action runs.
                val action = (target as DeferredActionTrigger).action
                action.pending = false
                action.perform()
            }
        }
    }
}
