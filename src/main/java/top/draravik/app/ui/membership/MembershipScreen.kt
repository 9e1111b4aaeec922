/*
 * Builds the membership centre. It collects the view model's flows for plans, member status, trial
 * eligibility, loading, error, toast and the pending order, and keeps the chosen plan id and
 * payment type as local remembered state. The plan list decides whether a spinner, an error with
 * retry, or the scrolling content is shown. The content stacks the status card, an optional trial
 * card, the plan row and the pay-type section, which receives the plan matching the selected id. A
 * non-null paying order puts the scan-to-pay dialog on top, and closing it goes back through the
 * view model.
 */
package top.draravik.app.ui.membership

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ReceiptLong
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import top.draravik.app.data.model.CreateOrderResp
import top.draravik.app.data.model.RechargePlan
import top.draravik.app.ui.appContainer
import top.draravik.app.ui.components.ErrorRetry
import top.draravik.app.ui.components.LoadingBox
import top.draravik.app.ui.components.QrCode
import top.draravik.app.ui.components.TopSnackbarHost
import top.draravik.app.ui.components.enterSlideFade
import top.draravik.app.ui.components.pressScale
import top.draravik.app.ui.profile.IconWell
import top.draravik.app.ui.profile.MemberStatusPill
import top.draravik.app.ui.profile.ProfileGroup
import top.draravik.app.ui.profile.ProfileSegmentOption
import top.draravik.app.ui.profile.ProfileTopBar
import top.draravik.app.ui.theme.Gold
import top.draravik.app.util.MoneyFmt

/**
 * 会员中心：会员状态与到期、新用户试用、套餐、支付方式与支付弹窗；右上角进入充值记录。
 */
@Composable
fun MembershipScreen(onBack: () -> Unit, onOpenHistory: () -> Unit) {
    val container = appContainer()
    // Same factory as the activation screen. With no explicit key, the instance is stored under
    // its class name in the current ViewModelStoreOwner, so it is created only once per owner.
    val vm: MembershipViewModel = viewModel(factory = viewModelFactory {
        initializer { MembershipViewModel(container.rechargeRepo, container.subscriptionRepo, container.authRepo) }
    })
    // This is kept as a State object instead of a by delegate so it can be handed whole to
    // PlanRow; reads here go through plans.value.
    val plans = vm.plans.collectAsState()
    val memberActive by vm.memberActive.collectAsState()
    val expiryText by vm.expiryText.collectAsState()
    val trialEligible by vm.trialEligible.collectAsState()
    val trialDays by vm.trialDays.collectAsState()
    val claiming by vm.claiming.collectAsState()
    val loading by vm.loading.collectAsState()
    val error by vm.error.collectAsState()
    val toast by vm.toast.collectAsState()
    val payingOrder by vm.payingOrder.collectAsState()
    // The selected plan id starts empty and changes when a PlanItem is tapped; while it matches no
    // plan, the pay section below gets null.
    val selectedPlanId = remember { mutableStateOf("") }
    // Defaults to alipay, one of the two type keys PayTypePicker offers.
    val payType = remember { mutableStateOf("alipay") }
    val snackbar = remember { SnackbarHostState() }
    val c = Gold.current

    // Same toast handling as the activation screen: showSnackbar suspends until the snackbar is
    // dismissed, and only then does consumeToast run.
    LaunchedEffect(toast) { toast?.let { snackbar.showSnackbar(it); vm.consumeToast() } }

    Scaffold(
        topBar = {
            ProfileTopBar("会员中心", onBack) {
                IconButton(onClick = onOpenHistory) {
                    Icon(Icons.AutoMirrored.Outlined.ReceiptLong, "充值记录", tint = c.textPrimary)
                }
            }
        },
        snackbarHost = { TopSnackbarHost(snackbar) },
        containerColor = c.bg,
    ) { pad ->
        Box(Modifier.fillMaxSize().background(c.bg).padding(pad)) {
            // Spinner and error only stand in for an empty plan list; otherwise the plans stay.
            when {
                loading && plans.value.isEmpty() -> LoadingBox()
                // error is a delegated property, so the null check cannot smart-cast it and !! is
                // used; retry calls load with true.
                error != null && plans.value.isEmpty() -> ErrorRetry(error!!) { vm.load(true) }
                else -> LazyColumn(
                    contentPadding = PaddingValues(vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(20.dp),
                ) {
                    item { MemberStatusCard(memberActive, expiryText) }
                    // The trial offer appears only to eligible users who are not already members,
                    // and vm::claimTrial is passed as a bound reference.
                    if (trialEligible && !memberActive) {
                        item { TrialCard(trialDays, claiming, vm::claimTrial) }
                    }
                    item {
                        Column {
                            Box(Modifier.padding(horizontal = 16.dp)) { SectionTitle("选择套餐", Icons.Filled.WorkspacePremium) }
                            // invoke() is called on the PlanRow built here, which receives the
                            // plan list State and the shared selection state.
                            with(PlanRow(plans, selectedPlanId)) { invoke() }
                        }
                    }
                    item {
                        // This is looked up on every composition of this item, so the section gets
                        // the plan for the current selection, or null when none matches.
                        val selectedPlan = plans.value.firstOrNull { it.id == selectedPlanId.value }
                        with(PayTypeSection(selectedPlan, vm, payType)) { invoke() }
                    }
                }
            }
        }
    }

    // Placed after the Scaffold, so the dialog composes over the screen whenever the view model
    // holds a paying order.
    payingOrder?.let { PayingDialog(it, vm::closePayingDialog) }
}

@Composable
private fun MemberStatusCard(active: Boolean, expiryText: String) {
    val c = Gold.current
    // The status card enters with no delay, while the trial card uses 40 ms, so the two slide in
    // one after the other.
    ProfileGroup(
        modifier = Modifier.padding(horizontal = 16.dp).enterSlideFade(delayMillis = 0),
        contentPadding = PaddingValues(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconWell(Icons.Filled.WorkspacePremium)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text("我的会员", color = c.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(2.dp))
                // expiryText is shown exactly as the view model provides it.
                Text(expiryText, color = c.textSecondary, fontSize = 12.sp)
            }
            MemberStatusPill(active)
        }
    }
}

@Composable
private fun TrialCard(days: Int, claiming: Boolean, onClaim: () -> Unit) {
    val c = Gold.current
    // The whole gradient row is the press target, and pressScale calls onClaim. claiming only
    // switches the label text between the two strings.
    Row(
        modifier = Modifier.padding(horizontal = 16.dp).fillMaxWidth().enterSlideFade(delayMillis = 40)
            .clip(RoundedCornerShape(14.dp))
            .background(Brush.horizontalGradient(listOf(c.gold, c.goldDeep)))
            .pressScale(onClaim)
            .padding(horizontal = 14.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.CardGiftcard, null, modifier = Modifier.size(20.dp), tint = c.onGold)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text("新用户福利", color = c.onGold, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text("免费领取 $days 天会员体验", color = c.onGold.copy(alpha = 0.78f), fontSize = 12.sp)
        }
        Text(if (claiming) "领取中…" else "立即领取", color = c.onGold, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
internal fun SectionTitle(text: String, icon: ImageVector) {
    val c = Gold.current
    Row(Modifier.padding(bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, tint = c.gold, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text(text, color = c.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
internal fun PayTypePicker(selected: String, onSelect: (String) -> Unit) {
    // Each option takes equal width. The selection test compares the type key, not the shown
    // label, so selected must be alipay or wxpay for an option to be highlighted.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        listOf("alipay" to "支付宝", "wxpay" to "微信支付").forEach { (type, label) ->
            ProfileSegmentOption(label, selected == type, Modifier.weight(1f)) { onSelect(type) }
        }
    }
}

@Composable
internal fun PlanItem(plans: List<RechargePlan>, selectedPlanId: MutableState<String>, index: Int) {
    // index must be within plans; the list is indexed directly, so an index past the end throws.
    val plan = plans[index]
    val meta = planMeta(plan)
    // Selection is compared by id, so any card whose plan id equals the stored id is highlighted.
    val selected = selectedPlanId.value == plan.id
    val c = Gold.current
    val shape = RoundedCornerShape(14.dp)
    // When selected, the card is tinted gold at 0.18 alpha in dark themes and 0.12 in light ones;
    // tapping a card stores its plan id in the shared selection state.
    Column(
        Modifier
            .width(150.dp)
            .clip(shape)
            .background(if (selected) c.gold.copy(alpha = if (c.isDark) 0.18f else 0.12f) else c.card)
            .border(1.dp, if (selected) c.gold else c.border, shape)
            .pressScale { selectedPlanId.value = plan.id }
            .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(plan.name, color = c.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // The badge depends only on planMeta, which marks plans of exactly 365 days.
            if (meta.recommended) {
                Spacer(Modifier.width(6.dp))
                Text(
                    "推荐",
                    color = c.onGold,
                    fontSize = 10.sp,
                    modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(c.gold).padding(horizontal = 5.dp, vertical = 1.dp),
                )
            }
        }
        Spacer(Modifier.height(4.dp))
        Text(MoneyFmt.yuan(plan.price), color = c.gold, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text(meta.desc, color = c.textSecondary, fontSize = 11.sp)
        Spacer(Modifier.height(8.dp))
        // features holds the tier name, then the duration label, one bullet line each.
        meta.features.forEach { Text("· $it", color = c.textSecondary, fontSize = 11.sp) }
    }
}

/** 由套餐本身得出的展示信息；36500 天及以上为买断。 */
private fun planMeta(plan: RechargePlan): PlanMeta {
    // Plans of 36500 days or more count as lifetime: they get no per-day price, and the duration
    // reads as permanent. Otherwise the per-day figure is the price divided by days, so a 30-day
    // plan shows its price over 30.
    val lifetime = plan.days >= 36500
    return PlanMeta(
        desc = if (lifetime) "一次购买，永久有效" else "约 ${MoneyFmt.yuan(plan.price / plan.days)} / 天",
        features = listOf(plan.tier_name, if (lifetime) "永久" else "${plan.days} 天"),
        recommended = plan.days == 365,
    )
}

/** 扫码支付弹窗：状态由 ViewModel 轮询，关闭只停止轮询。 */
@Composable
private fun PayingDialog(resp: CreateOrderResp, onClose: () -> Unit) {
    val c = Gold.current
    val uriHandler = LocalUriHandler.current
    // Tapping outside the dialog and the close button both call onClose. Any pay_type other than
    // wxpay gets the alipay title, and the open-page button appears only when open_url is
    // non-null.
    AlertDialog(
        onDismissRequest = onClose,
        containerColor = c.card,
        shape = RoundedCornerShape(18.dp),
        title = {
            Text(
                if (resp.pay.pay_type == "wxpay") "微信扫码支付" else "支付宝扫码支付",
                color = c.textPrimary,
                fontWeight = FontWeight.SemiBold,
            )
        },
        text = {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                // The plan name and price come from the order part of the response; the QR code
                // and expiry come from the pay part.
                Text("${resp.order.plan_name} · ${MoneyFmt.yuan(resp.order.price)}", color = c.textPrimary, fontSize = 14.sp)
                Spacer(Modifier.height(12.dp))
                QrCode(resp.pay.qr)
                Spacer(Modifier.height(12.dp))
                // expire_in is divided by 60 to give minutes, so 900 shows as 15.
                Text(
                    "请在 ${resp.pay.expire_in / 60} 分钟内完成支付，等待支付确认…",
                    color = c.textSecondary,
                    fontSize = 12.sp,
                )
            }
        },
        confirmButton = {
            resp.pay.open_url?.let { url ->
                TextButton(onClick = { uriHandler.openUri(url) }) { Text("打开支付页", color = c.gold) }
            }
        },
        dismissButton = {
            TextButton(onClick = onClose) { Text("关闭", color = c.textSecondary) }
        },
    )
}
