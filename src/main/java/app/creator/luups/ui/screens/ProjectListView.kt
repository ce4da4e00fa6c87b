/*
 * Renders the home screen that lists saved projects. It switches between a flat card list, a list
 * of customer brands, and the projects of one brand. ProjectListView derives customer groups from
 * model.projects on every composition and keeps only the selected group's key in saveable state,
 * so the open brand is looked up again each time and survives configuration changes. Rows read
 * pending upload counts from model.queue and delete through model.removeProject on a swipe.
 * Pull-to-refresh, the scanner route and the manual code sheet feed new or updated projects back
 * into the model, and codes typed by hand are normalized, parsed by QRPayloadParser and opened
 * through Routes.project.
 */
package app.creator.luups.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController

import app.creator.luups.AppModel
import app.creator.luups.Routes
import app.creator.luups.models.SavedProject
import app.creator.luups.scan.QRPayloadParser
import app.creator.luups.ui.components.CachedAsyncImage
import app.creator.luups.ui.components.IconWord
import app.creator.luups.ui.components.LuupsColors
import app.creator.luups.ui.components.LuupsIcon
import app.creator.luups.ui.components.LuupsRadius
import app.creator.luups.ui.components.LuupsSpacing
import app.creator.luups.ui.components.LuupsPrimaryButton
import app.creator.luups.ui.components.LuupsSecondaryButton
import app.creator.luups.ui.components.ProjectTheme

import kotlinx.coroutines.launch

/**
 * Shared tint for the pending-upload badge icon and its number.
 */
private val PendingOrange = Color(0xFFFF9500)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProjectListView(model: AppModel, nav: NavHostController) {
    // Saveable, so an open sheet reopens after recreation, though the sheet's own typed input is
    // not kept.
    var showManualSheet by rememberSaveable { mutableStateOf(false) }
    // Holds only the group id, not the group itself. If a brand's projects are all removed, the
    // lookup below resolves to null and the screen falls back to the top level.
    var selectedCustomerKey by rememberSaveable { mutableStateOf<String?>(null) }
    // Plain remember, so the refresh spinner flag is not restored after recreation.
    val refreshing = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Recomputed from model.projects on every recomposition; nothing is cached between passes.
    val groups = customerGroups(model.projects)
    // Example: selecting key "Acme" and then deleting every Acme project leaves no matching group.
    // selectedGroup becomes null, the back handler is disabled and the title returns to Luups.
    val selectedGroup = selectedCustomerKey?.let { key -> groups.firstOrNull { it.id == key } }
    // Distinct brands by customer id, else by customer name — but never group customerless projects together.
    val multipleBrands = model.projects.mapNotNull { it.customerKey }.toSet().size > 1
    // Android back goes to the brand list while a brand is open.
    BackHandler(enabled = selectedGroup != null) { selectedCustomerKey = null }

    Column(Modifier.fillMaxSize().background(LuupsColors.background)) {
        // The title shows the brand name, or "Projects" when the group has no name, or the app
        // name at top level. The back arrow appears only inside a brand, and the add and scan
        // actions appear only outside one.
        CenterAlignedTopAppBar(
            title = {
                Text(
                    if (selectedGroup != null) selectedGroup.name ?: "Projects" else "Luups",
                    fontSize = 17.sp, fontWeight = FontWeight.SemiBold, color = LuupsColors.text,
                )
            },
            navigationIcon = {
                if (selectedGroup != null) {
                    IconButton(onClick = { selectedCustomerKey = null }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = LuupsColors.text)
                    }
                }
            },
            actions = {
                if (selectedGroup == null) {
                    // The icon has no description of its own, so the semantics modifier supplies
                    // the spoken label for the whole button.
                    TextButton(
                        onClick = { showManualSheet = true },
                        modifier = Modifier.semantics { contentDescription = "Add code manually" },
                    ) { Icon(Icons.Filled.Add, contentDescription = null, tint = LuupsColors.accent) }
                    // Navigates by the literal route string "scanner" rather than through Routes.
                    TextButton(onClick = { nav.navigate("scanner") }) {
                        IconWord(LuupsIcon.qr, "Scan", "Scan QR code", LuupsColors.accent)
                    }
                }
            },
            windowInsets = WindowInsets(0.dp),
            colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                containerColor = Color.Transparent, titleContentColor = LuupsColors.text,
            ),
        )

        // With no projects the empty state replaces the whole list, so pull-to-refresh is
        // unavailable until at least one project exists.
        if (model.projects.isEmpty()) {
            EmptyState(
                onScan = { nav.navigate("scanner") },
                onManualAdd = { showManualSheet = true },
            )
        } else {
            PullToRefreshBox(
                isRefreshing = refreshing.value,
                onRefresh = {
                    scope.launch {
                        refreshing.value = true
                        // While a brand is open, only that brand's projects are refreshed;
                        // otherwise every saved project is passed. The spinner flag stays true
                        // until refreshProjects returns inside the launched coroutine.
                        refreshProjects(selectedGroup, model, refreshing)
                        refreshing.value = false
                    }
                },
                modifier = Modifier.fillMaxSize(),
            ) {
                // Three layouts are chosen here. An opened brand shows its own projects. More than
                // one distinct customer key shows brands. Otherwise, including when every project
                // is customerless, all projects are shown as a flat list.
                if (selectedGroup != null) {
                    ProjectCardsList(
                        model = model,
                        projects = selectedGroup.projects,
                        onOpen = { ref -> nav.navigate(Routes.project(ref)) },
                    )
                } else if (multipleBrands) {
                    BrandList(
                        model = model,
                        groups = groups,
                        onOpenCustomer = { selectedCustomerKey = it },
                        onOpenProject = { ref -> nav.navigate(Routes.project(ref)) },
                    )
                } else {
                    ProjectCardsList(
                        model = model,
                        projects = model.projects,
                        onOpen = { ref -> nav.navigate(Routes.project(ref)) },
                    )
                }
            }
        }
    }

    // Composed after the Column, outside the screen layout. Leaving composition discards whatever
    // code was typed.
    if (showManualSheet) {
        ManualProjectCodeSheet(
            model = model,
            onDismiss = { showManualSheet = false },
            onAdded = { ref -> nav.navigate(Routes.project(ref)) },
        )
    }
}

/** Customer unique id, else customer name; null when the project has neither. */
private val SavedProject.customerKey: String?
    get() {
        val uniqueId = info?.customer?.uniqueId
        // A non-empty unique id wins even when names differ, so two projects sharing a name but
        // with different ids land in separate groups.
        if (!uniqueId.isNullOrEmpty()) return uniqueId
        val name = info?.customer?.name
        // Returning null makes the project customerless, which both customerGroups and
        // multipleBrands treat specially.
        if (!name.isNullOrEmpty()) return name
        return null
    }

/**
 * Prefers the customer logo over the settings logo, the reverse of ProjectLogoTile, so a brand
 * tile and a project tile can show different images.
 */
private val SavedProject.customerLogo: String?
    get() = info?.customer?.logo ?: info?.settings?.logo

/** Groups projects by customer in first-seen order; customerless projects each get their own group. */
private fun customerGroups(projects: List<SavedProject>): List<CustomerGroup> {
    // Records first-seen key order; the LinkedHashMap also keeps insertion order, so the two
    // agree.
    val order = mutableListOf<String>()
    val buckets = LinkedHashMap<String, MutableList<SavedProject>>()
    for (project in projects) {
        // The "ref:" prefix gives each customerless project a key of its own, relying on the same
        // ref uniqueness the lazy lists need. Example: p1 (customer X), p2 (no customer, ref abc)
        // and p3 (customer X) yield group X with p1 and p3, then group ref:abc with p2.
        val key = project.customerKey ?: "ref:${project.ref}"
        if (!buckets.containsKey(key)) {
            order.add(key)
        }
        buckets.getOrPut(key) { mutableListOf() }.add(project)
    }
    return order.map { key ->
        val members = buckets.getValue(key)
        // Every member shares the group key, so the first member stands for the whole group.
        val hasCustomer = members.first().customerKey != null
        // A customer keyed by unique id may still lack a name. That gives a null name, which
        // callers show as "Projects" or "?". Customerless groups use the project's own title
        // instead.
        val name = if (hasCustomer) members.first().info?.customer?.name else members.first().displayTitle
        // Customerless groups take only the settings logo, never a customer logo.
        val logo = if (hasCustomer) members.first().customerLogo else members.first().info?.settings?.logo
        CustomerGroup(key, name, logo, hasCustomer, members)
    }
}

/**
 * Counts queue entries for this ref that are not finished. It scans the whole queue on each call,
 * and BrandList calls it once per project in a group.
 */
internal fun AppModel.pendingCount(ref: String): Int =
    queue.count { it.projectRef == ref && !it.isFinished }

/**
 * Used in dp both as the list's vertical edge padding and as the gap between items.
 */
private const val ListItemSpacing = 8

@Composable
private fun ProjectCardsList(
    model: AppModel,
    projects: List<SavedProject>,
    onOpen: (String) -> Unit,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = LuupsSpacing.screen, vertical = ListItemSpacing.dp),
        verticalArrangement = Arrangement.spacedBy(ListItemSpacing.dp),
    ) {
        // The banner is the first lazy item, so it scrolls away with the list instead of staying
        // pinned.
        item { OfflineBanner(model) }
        // Keys are project refs, and Compose's lazy list throws on duplicate keys, so refs must be
        // unique within projects. Stable keys also keep each row's swipe state attached to its own
        // project.
        items(projects, key = { it.ref }) { project ->
            DismissableProjectRow(
                project = project,
                pendingCount = model.pendingCount(project.ref),
                onOpen = { onOpen(project.ref) },
                onDelete = { model.removeProject(project.ref) },
            )
        }
    }
}

@Composable
private fun BrandList(
    model: AppModel,
    groups: List<CustomerGroup>,
    onOpenCustomer: (String) -> Unit,
    onOpenProject: (String) -> Unit,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = LuupsSpacing.screen, vertical = ListItemSpacing.dp),
        verticalArrangement = Arrangement.spacedBy(ListItemSpacing.dp),
    ) {
        item { OfflineBanner(model) }
        // Group ids are customer keys or "ref:"-prefixed refs, and they are unique because they
        // were map keys in customerGroups.
        items(groups, key = { it.id }) { group ->
            if (group.projects.size == 1) {
                DismissableProjectRow(
                    project = group.projects[0],
                    pendingCount = model.pendingCount(group.projects[0].ref),
                    onOpen = { onOpenProject(group.projects[0].ref) },
                    onDelete = { model.removeProject(group.projects[0].ref) },
                )
            } else {
                // Brand rows have no swipe-to-delete. The badge sums all members' pending counts,
                // so members with 2 and 3 unfinished uploads show 5.
                CustomerBrandRow(
                    group = group,
                    pendingCount = group.projects.sumOf { model.pendingCount(it.ref) },
                    onOpen = { onOpenCustomer(group.id) },
                )
            }
        }
    }
}

@Composable
private fun OfflineBanner(model: AppModel) {
    // Emits nothing while online, leaving the first list item empty.
    if (!model.isOnline) {
        Row(
            Modifier.fillMaxWidth().padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Icon(LuupsIcon.wifiOff, null, Modifier.size(16.dp), tint = LuupsColors.muted)
            Text(
                "Offline — uploads are sent automatically once you're back online",
                color = LuupsColors.muted, fontSize = 12.sp,
            )
        }
    }
}

@Composable
private fun EmptyState(onScan: () -> Unit, onManualAdd: () -> Unit) {
    // Content is centred vertically on the full screen through spacedBy with CenterVertically.
    Column(
        Modifier.fillMaxSize().padding(LuupsSpacing.prominent),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(LuupsIcon.qr, null, Modifier.size(44.dp), tint = LuupsColors.accent)
        Text("No Luups added", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = LuupsColors.text)
        Text(
            "Scan a QR code or enter the 10-character project code.",
            fontSize = 16.sp, color = LuupsColors.muted, textAlign = TextAlign.Center,
        )
        Column(
            Modifier.padding(top = 4.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            LuupsPrimaryButton("Scan QR code", onClick = onScan, modifier = Modifier.fillMaxWidth())
            LuupsSecondaryButton("Add code manually", onClick = onManualAdd, modifier = Modifier.fillMaxWidth())
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun DismissableProjectRow(
    project: SavedProject,
    pendingCount: Int,
    onOpen: () -> Unit,
    onDelete: () -> Unit,
) {
    // Only an end-to-start swipe deletes: onDelete runs and the change is accepted. Any other
    // target value is refused, so the row springs back into place.
    val state = rememberSwipeToDismissBoxState(confirmValueChange = { value ->
        if (value == SwipeToDismissBoxValue.EndToStart) {
            onDelete() // immediate — no confirm dialog
            true
        } else false
    })
    // End-to-start only.
    SwipeToDismissBox(
        state = state,
        backgroundContent = {
            Box(
                Modifier.fillMaxSize()
                    .background(Color.Red, RoundedCornerShape(LuupsRadius.tile))
                    .padding(horizontal = 20.dp),
                contentAlignment = Alignment.CenterEnd,
            ) {
                Icon(Icons.Filled.Delete, contentDescription = "Delete", tint = Color.White)
            }
        },
        enableDismissFromStartToEnd = false,
        enableDismissFromEndToStart = true,
    ) {
        ProjectRow(project, pendingCount, onOpen)
    }
}

@Composable
private fun ProjectRow(project: SavedProject, pendingCount: Int, onOpen: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(LuupsRadius.tile),
        color = LuupsColors.surface,
    ) {
        // clickable comes before padding, so the whole padded area responds to taps.
        Row(
            Modifier.clickable(onClick = onOpen).padding(horizontal = 12.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            ProjectLogoTile(project)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(
                    project.displayTitle, color = LuupsColors.text, fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis,
                )
                // The subtitle shows the customer name when known. It shows a loading hint when
                // info has not arrived yet, and nothing when info exists but has no customer name.
                project.info?.customer?.name?.let {
                    Text(it, color = LuupsColors.muted, fontSize = 12.sp)
                } ?: run {
                    if (project.info == null) {
                        Text("Details load when you're online", color = LuupsColors.muted, fontSize = 12.sp)
                    }
                }
            }
            PendingBadge(pendingCount)
        }
    }
}

@Composable
internal fun CustomerBrandRow(group: CustomerGroup, pendingCount: Int, onOpen: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(LuupsRadius.tile),
        color = LuupsColors.surface,
    ) {
        Row(
            Modifier.clickable(onClick = onOpen).padding(horizontal = 12.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // A nameless brand falls back to "?" as its tile letter.
            LogoTile(url = group.logo, fallbackTitle = group.name ?: "?", accent = LuupsColors.accent)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(
                    group.name ?: "Projects", color = LuupsColors.text, fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis,
                )
                val n = group.projects.size
                // Singular only for exactly one project. Brand rows reached from BrandList hold
                // two or more, since single-project groups render as project rows.
                Text(if (n == 1) "1 project" else "$n projects", color = LuupsColors.muted, fontSize = 12.sp)
            }
            PendingBadge(pendingCount)
        }
    }
}

@Composable
private fun ProjectLogoTile(project: SavedProject) {
    // The accent from the project's settings tints the letter tile when no logo is available.
    val theme = ProjectTheme.from(project.info?.settings)
    val url = project.info?.settings?.logo ?: project.info?.customer?.logo
    LogoTile(url = url, fallbackTitle = project.displayTitle, accent = theme.accent)
}

/** Fixed 52dp logo tile; shows the title's first letter when there is no logo. */
@Composable
private fun LogoTile(url: String?, fallbackTitle: String, accent: Color) {
    // Null and empty URLs both take the letter branch.
    if (!url.isNullOrEmpty()) {
        Box(
            Modifier.size(52.dp).background(
                LuupsColors.background.copy(alpha = 0.45f), RoundedCornerShape(LuupsRadius.tile),
            ),
            contentAlignment = Alignment.Center,
        ) {
            CachedAsyncImage(
                url = url,
                contentDescription = null,
                modifier = Modifier.fillMaxSize().padding(6.dp),
                contentScale = ContentScale.Fit,
            )
        }
    } else {
        Box(
            Modifier.size(52.dp).background(
                accent.copy(alpha = 0.15f), RoundedCornerShape(LuupsRadius.tile),
            ),
            contentAlignment = Alignment.Center,
        ) {
            // take(1) on an empty title yields an empty letter rather than throwing; "acme"
            // becomes "A".
            Text(
                fallbackTitle.take(1).uppercase(),
                color = accent, fontSize = 17.sp, fontWeight = FontWeight.Bold,
            )
        }
    }
}

@Composable
private fun PendingBadge(count: Int) {
    // Zero or negative counts hide the badge entirely.
    if (count > 0) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            Icon(LuupsIcon.upload, null, Modifier.size(14.dp), tint = PendingOrange)
            Text("$count", color = PendingOrange, fontSize = 12.sp)
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ManualProjectCodeSheet(
    model: AppModel,
    onDismiss: () -> Unit,
    onAdded: (String) -> Unit,
) {
    // Plain remember, so the typed code and error are lost when the sheet closes or the activity
    // is recreated.
    var input by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // skipPartiallyExpanded opens the sheet straight to full height with no half-expanded stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val focus = remember { FocusRequester() }

    fun add() {
        // Normalization has already upper-cased the input, and it is lowered again here before
        // parsing. A null parse keeps the sheet open and shows the error text.
        val parsed = QRPayloadParser.parse(input.lowercase())
        if (parsed == null) {
            error = "Enter a valid 10-character project code."
            return
        }
        // Order matters: the project is added first so its ref exists, then the sheet is closed,
        // then the project route is opened.
        val project = model.addProject(parsed)
        onDismiss()
        onAdded(project.ref)
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = LuupsColors.background,
        contentColor = LuupsColors.text,
    ) {
        Column(Modifier.padding(LuupsSpacing.screen)) {
            // Cancel / title / Add toolbar.
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.CenterStart)) {
                    Text("Cancel", color = LuupsColors.accent, fontSize = 16.sp)
                }
                Text(
                    "Add code",
                    color = LuupsColors.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.align(Alignment.Center),
                )
                // Add is enabled only at exactly 10 characters. Normalization caps the length at
                // 10, so only shorter input leaves it disabled.
                TextButton(
                    onClick = { add() },
                    enabled = input.length == 10,
                    modifier = Modifier.align(Alignment.CenterEnd),
                ) {
                    // Repeats the button's enabled rule to pick the label colour.
                    val enabled = input.length == 10
                    Text(
                        "Add",
                        color = if (enabled) LuupsColors.accent else LuupsColors.muted.copy(alpha = 0.6f),
                        fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            // Each edit is stored only after passing through normalizedProjectCode, and each edit
            // clears any shown error, so the keyboard's Characters capitalization hint is not
            // relied on. The Done key adds under the same 10-character rule as the toolbar button.
            OutlinedTextField(
                value = input,
                onValueChange = { input = normalizedProjectCode(it); error = null },
                label = { Text("Project code") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Characters,
                    autoCorrectEnabled = false, keyboardType = KeyboardType.Ascii, imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = { if (input.length == 10) add() }),
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp).focusRequester(focus),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = LuupsColors.text, unfocusedTextColor = LuupsColors.text,
                    cursorColor = LuupsColors.accent,
                    focusedBorderColor = LuupsColors.accent, unfocusedBorderColor = LuupsColors.muted,
                    focusedLabelColor = LuupsColors.accent, unfocusedLabelColor = LuupsColors.muted,
                ),
            )
            // Shown only after a failed add and cleared by the next edit.
            error?.let {
                Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
            }
            Text(
                "Enter the 10-character code from the Luups poster.",
                color = LuupsColors.muted, fontSize = 12.sp,
                modifier = Modifier.padding(top = 10.dp, bottom = 16.dp),
            )
        }
        // Focus the code field when the sheet opens.
        LaunchedEffect(Unit) { focus.requestFocus() }
    }
}

/** Upper-cases the input and keeps only digits and A–Z, at most 10 characters. */
private fun normalizedProjectCode(value: String): String {
    val builder = StringBuilder()
    // Upper-casing happens first, so lower-case letters survive the filter. It can also lengthen
    // text; for example, ß becomes SS, which then passes as two letters.
    for (c in value.uppercase()) {
        // Char.isDigit accepts any Unicode decimal digit, while letters must be ASCII A–Z.
        // Example: "ab-12 cd34efgh" keeps A, B, 1, 2, C, D, 3, 4, E, F and then stops.
        if (c.isDigit() || c in 'A'..'Z') {
            builder.append(c)
            // Stopping at 10 means longer pasted text is truncated rather than rejected.
            if (builder.length == 10) {
                break
            }
        }
    }
    return builder.toString()
}
