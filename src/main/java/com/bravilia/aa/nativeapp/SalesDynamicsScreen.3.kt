package com.bravilia.aa.nativeapp

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Accent violet of the sales dynamics page.
private val dynamicsViolet = Color(0xFF7C5CFC)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SalesDynamicsPage(
    dynamics: SessionScreen.SalesDynamics,
    contentPadding: PaddingValues,
    viewModel: SessionViewModel
) {
    // System back closes this page through the view model instead of leaving the host screen.
    BackHandler { viewModel.closeSalesDynamics() }
    val palette = DynamicsPalette(artDarkTheme())
    val data = dynamics.data
    // «Как считаем результат» sheet and the stores filter.
    val infoOpen = rememberSaveable(dynamics.scopeChanged) { mutableStateOf(false) }
    // Both sheet flags are keyed on scopeChanged, so both sheets close whenever a store switch
    // starts or finishes.
    val storeFilterOpen = rememberSaveable(dynamics.scopeChanged) { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.background)
            .padding(contentPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Top bar: back, title, how-result info, refresh.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 10.dp, end = 12.dp, top = 4.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            DynamicsIcon(
                glyph = '\uf3cf',
                size = 20,
                description = "Назад",
                tint = palette.ink,
                onClick = { viewModel.closeSalesDynamics() }
            )
            Text(
                text = "Динамика продаж",
                modifier = Modifier.weight(1f),
                color = palette.ink,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
            DynamicsIcon(
                glyph = '\uf44c',
                size = 22,
                description = "Как считаем результат",
                tint = palette.muted,
                onClick = { infoOpen.value = true }
            )
            // Refresh is disabled while a load or a store switch is in flight, so a second reload
            // never starts on top of one.
            DynamicsIcon(
                glyph = '\uf49a',
                size = 22,
                description = "Обновить",
                tint = dynamicsViolet,
                enabled = !dynamics.loading && !dynamics.scopeChanged,
                onClick = { viewModel.reloadSalesDynamics() }
            )
        }

        if (dynamics.loading) {
            // While loading, this box replaces the error and content branches; the top bar stays
            // in place.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        strokeWidth = 2.dp,
                        color = palette.muted
                    )
                    // A total of 0 means the number of reports is not known yet, so this shows a
                    // neutral line instead of "0 / 0".
                    Text(
                        text = if (dynamics.total == 0) {
                            "Собираем историю проверок…"
                        } else {
                            "Проверено отчётов: ${dynamics.completed} / ${dynamics.total}"
                        },
                        color = palette.muted,
                        fontSize = 14.sp
                    )
                }
            }
        } else if (data == null) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(28.dp),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    ReportGlyph('\uf89c', dynamicsViolet, 36)
                    Spacer(Modifier.height(16.dp))
                    // message holds a string resource id; with no id the generic load-failure text
                    // is shown.
                    Text(
                        text = stringResource(dynamics.message ?: R.string.sales_dynamics_load_failed),
                        color = palette.ink,
                        fontSize = 16.sp,
                        textAlign = TextAlign.Center
                    )
                    // Retry uses the same reload as the refresh icon and the pull gesture.
                    DynamicsAction("Повторить") { viewModel.reloadSalesDynamics() }
                }
            }
        } else {
            // isRefreshing is always false because a reload sets loading, which swaps this whole
            // box for the centred spinner; the pull indicator never has to stay visible.
            PullToRefreshBox(
                isRefreshing = false,
                onRefresh = { viewModel.reloadSalesDynamics() },
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // Scope bar: the stores the figures are counted for.
                    data.setupError?.let { message ->
                        Text(text = message, color = palette.muted, fontSize = 14.sp)
                    }
                    data.scopeNote?.let { note ->
                        Text(text = note, color = dynamicsViolet, fontSize = 12.sp)
                    }
                    // The store chooser appears only when canChooseStores is set; the scope notes
                    // above it are shown in every case.
                    if (dynamics.canChooseStores) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(16.dp)
                        ) {
                            // selectedStore is a store key: its name comes from data.stores, the
                            // raw key is shown when no name is mapped, and null means all stores.
                            val storeLabel = data.selectedStore
                                ?.let { data.stores[it] ?: it }
                                ?: "Все магазины"
                            DynamicsAction(
                                text = "Магазины: $storeLabel",
                                onClick = { storeFilterOpen.value = true }
                            )
                            // A spinner next to the store button shows that figures for the new
                            // scope are still loading while the old ones stay on screen.
                            if (dynamics.scopeChanged) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(16.dp),
                                    strokeWidth = 2.dp,
                                    color = palette.muted
                                )
                            }
                        }
                    }
                }
            }
        }
    }
    // «Как считаем результат» sheet — the detailed methodology explanation.
    if (infoOpen.value) {
        SalesDynamicsSheet(
            title = "Как считаем результат",
            cancelLabel = "Понятно",
            onDismiss = { infoOpen.value = false },
            footer = "Источник — сохранённые проверки «Отсутствие продаж» и синхронизированные продажи магазинов. Один товар одного магазина учитывается один раз — от первой проверки в периоде. Сравниваем равное число полных дней до и после проверки, максимум 7. День проверки исключён: неизвестно, была продажа до или после работы менеджера. «Снова продаются» — до проверки не было продаж 7 полных дней, а затем появились. Неполные окна сравнения помечены; нет истории — нет вывода. Количество указано в единицах учёта товаров; штуки и вес не переводятся друг в друга. Денежные показатели — оценка по текущей цене продажи каждого магазина, одинаковой для окон до и после. Фактических сумм чеков и исторической себестоимости в данных нет. Расчётная валовая прибыль — количество × (цена продажи − цена последнего прихода). Она не учитывает скидки, налоги и расходы и не является чистой прибылью. Маржа — доля этой прибыли в расчётном обороте только товаров с обеими ценами. Запас оценивается по текущему остатку и цене последнего прихода только сравнимых проверенных позиций. Нет цены — позиция не входит в денежную оценку; покрытие показано в блоке. Изменение после проверки показывает наблюдаемую динамику, а не доказывает её причину."
        )
    }
    // Store sheet — filter the figures to one store or all of them.
    if (storeFilterOpen.value && data != null) {
        // Stores that appear in the checks, for the store sheet.
        val availableStores = remember(data) {
            // Only stores that have at least one check are offered, each once, ordered by key
            // rather than by display name.
            data.checks.map { it.position.store }.distinct().sorted()
        }
        // A leading null entry is the "all stores" choice; passing null to
        // selectSalesDynamicsStore clears the filter.
        val entries = listOf<String?>(null) + availableStores
        // Each label is paired with its action, which applies the choice and then closes the
        // sheet.
        val labels = entries.map { store ->
            (store?.let { data.stores[it] ?: it } ?: "Все магазины") to {
                viewModel.selectSalesDynamicsStore(store)
                storeFilterOpen.value = false
            }
        }
        SalesDynamicsSheet(
            title = "Магазины",
            cancelLabel = "Отмена",
            onDismiss = { storeFilterOpen.value = false },
            items = labels
        )
    }
}

@Composable
private fun DynamicsIcon(
    glyph: Char,
    size: Int,
    description: String,
    tint: Color,
    onClick: () -> Unit,
    enabled: Boolean = true
) {
    IconButton(
        onClick = onClick,
        modifier = Modifier.semantics { contentDescription = description },
        enabled = enabled
    ) {
        // ReportGlyph takes the colour as given, so a disabled icon is dimmed here to 35% alpha to
        // match the disabled button.
        ReportGlyph(
            glyph,
            if (enabled) tint else tint.copy(alpha = 0.35f),
            size
        )
    }
}

@Composable
private fun DynamicsAction(text: String, onClick: () -> Unit) =
    ActionPillButton(text, MaterialTheme.colorScheme.primary, onClick)
