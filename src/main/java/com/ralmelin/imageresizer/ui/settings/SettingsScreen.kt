/*
 * Edits the stored app settings: the screen collects the repository's settings flow, and each
 * control writes its new value back through a suspend setter launched in the screen's coroutine
 * scope. The controls show whatever the flow last emitted, so a change appears once the store has
 * written it and emitted again, not at the tap itself.
 */
package com.ralmelin.imageresizer.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ralmelin.imageresizer.R
import com.ralmelin.imageresizer.data.AppSettings
import com.ralmelin.imageresizer.data.SettingsRepository
import com.ralmelin.imageresizer.ui.components.FormatPicker
import com.ralmelin.imageresizer.ui.components.LabeledSlider
import com.ralmelin.imageresizer.ui.components.SectionCard
import com.ralmelin.imageresizer.ui.theme.ThemeMode
import kotlinx.coroutines.launch

/** One control per stored setting; each change is written at once. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Created once per composition with the application context, so the repository does not hold
    // on to the activity.
    val repo = remember { SettingsRepository(context.applicationContext) }
    // Defaults from AppSettings() fill the controls until the first stored value arrives.
    val settings by repo.settings.collectAsStateWithLifecycle(initialValue = AppSettings())
    // Writes launched here are cancelled if the screen leaves composition before they finish.
    val scope = rememberCoroutineScope()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Settings") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") } },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            SectionCard("Theme") {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Labels come from the enum names, lower-cased with the first letter raised,
                    // so an entry named DARK would read "Dark".
                    ThemeMode.entries.forEach { mode ->
                        FilterChip(
                            selected = settings.themeMode == mode,
                            onClick = { scope.launch { repo.setThemeMode(mode) } },
                            label = { Text(mode.name.lowercase().replaceFirstChar { it.uppercase() }) },
                        )
                    }
                }
                // toggleable makes the whole row the click target; the switch has a null
                // onCheckedChange, so it only reflects the value and takes no clicks itself.
                Row(
                    modifier = Modifier.fillMaxWidth().toggleable(settings.dynamicColor) { on ->
                        scope.launch { repo.setDynamicColor(on) }
                    },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Dynamic colour", modifier = Modifier.weight(1f))
                    Switch(checked = settings.dynamicColor, onCheckedChange = null)
                }
            }
            SectionCard("Max edit resolution") {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A chip is checked only on an exact match, so a stored value outside these
                    // four leaves every chip unchecked.
                    listOf(1024, 2048, 4096, 8192).forEach { px ->
                        FilterChip(
                            selected = settings.maxEditResolution == px,
                            onClick = { scope.launch { repo.setMaxEditResolution(px) } },
                            label = { Text("$px px") },
                        )
                    }
                }
            }
            // Titles reuse the format and quality string resources, lower-cased after the word
            // Default.
            SectionCard("Default ${stringResource(R.string.format).lowercase()}") {
                // Uses FormatPicker's default list of export formats.
                FormatPicker(settings.defaultFormat, { scope.launch { repo.setDefaultFormat(it) } })
            }
            SectionCard("Default ${stringResource(R.string.quality).lowercase()}") {
                // Every slider movement launches its own write; toInt truncates, so 42.9 is stored
                // as 42, and both the thumb and the label follow the stored value, not the raw
                // drag position.
                LabeledSlider(
                    label = stringResource(R.string.quality),
                    value = settings.defaultQuality.toFloat(),
                    onValueChange = { scope.launch { repo.setDefaultQuality(it.toInt()) } },
                    valueRange = 1f..100f,
                    valueLabel = settings.defaultQuality.toString(),
                )
            }
        }
    }
}
