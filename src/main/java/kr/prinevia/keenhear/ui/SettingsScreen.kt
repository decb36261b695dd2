/*
 * Builds the settings screen from values and update calls on the shared Settings object, and
 * handles two local UI flags: one swaps the whole screen for the credits subpage, the other shows
 * a confirmation dialog before saved routes are cleared. Rows read Settings fields directly and
 * send changes back through its update methods. The troubleshooting actions share the Log file
 * through a FileProvider URI or copy the log tail to the clipboard. CreditsScreen and Credit lay
 * out the attribution subpage.
 */
package kr.prinevia.keenhear.ui

import android.content.Intent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import kr.prinevia.keenhear.data.Beta
import kr.prinevia.keenhear.data.Log
import kr.prinevia.keenhear.data.Settings

@Composable
fun SettingsScreen() {
    val settings = Settings.shared
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // Both flags live in remember, so they reset whenever this composable leaves the composition.
    var showResetDialog by remember { mutableStateOf(false) }
    var showCredits by remember { mutableStateOf(false) }

    // The early return means none of the settings column and no reset dialog is composed while the
    // credits subpage is open; its back callback clears the flag to come back.
    if (showCredits) {
        SubScreen("출처", { showCredits = false }) { CreditsScreen() }
        return
    }

    Column(Modifier.fillMaxSize()) {
        TopAppBar(title = { Text("설정", fontWeight = FontWeight.Bold) })
        // Padding is applied after verticalScroll, so the 24 dp bottom gap belongs to the scrolled
        // content and is only seen at the end of the list.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 24.dp)
        ) {
            SectionHeader("보관함")
            Card {
                ComposableSingletonsSettingsScreen.librarySummary()
                ToggleRow(
                    "납득되는 출력 학습",
                    checked = Settings.shared.autoLearn,
                    onCheckedChange = { Settings.shared.updateAutoLearn(it) },
                )
                Footnote("되돌려 둔 라우트가 한동안 그대로면 자동 저장합니다.")
            }

            SectionHeader("출력")
            Card {
                LabeledRow("현재 출력", settings.outputDetection.deviceName)
                // The certain flag only picks which qualifier word follows the kind label.
                LabeledRow("분류", "${settings.outputDetection.kind.label} (${if (settings.outputDetection.certain) "확실" else "추정"})")
                LabeledRow(
                    "기기",
                    "${settings.speakerLayout.name} · 스피커 간격 ${(settings.speakerLayout.spacing * 100).toInt()} cm (${settings.speakerLayout.source})"
                )
                SliderRow(
                    "입력 게인", settings.preGainDB, -12f..6f,
                    format = { "%+.1f dB".fmt(it) },
                    onValueChange = { v -> settings.updatePreGainDB((v * 2).toInt() / 2.0f) },
                )
                Footnote(
                    "효과가 리미터를 자주 건드리면(주황색 미터) 입력 게인을 낮추세요.",
                    modifier = Modifier.padding(bottom = 8.dp),
                )
            }

            SectionHeader("문제 해결")
            Card {
                RowItem(onClick = {
                    val file = Log.file ?: return@RowItem
                    val fileUri = FileProvider.getUriForFile(context, context.packageName + ".files", file)
                    val share = Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_STREAM, fileUri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    context.startActivity(Intent.createChooser(share, "Keenhear.log"))
                }) { Text("로그 내보내기") }
                RowItem(onClick = { clipboard.setText(AnnotatedString(Log.tail())) }) {
                    Text("진단을 클립보드로 복사")
                }
                // Only opens the dialog; routes are cleared in the dialog's confirm button.
                RowItem(onClick = { showResetDialog = true }) {
                    Text("저장된 라우트 전부 지우기", color = MaterialTheme.colorScheme.error)
                }
            }

            SectionHeader("정보")
            Card {
                LabeledRow("버전", "1.0 (440968)")
                LabeledRow("베타 만료", "${Beta.expiresText} (${Beta.daysLeft}일 남음)")
                // The empty value leaves only the label, and a click switches to the credits
                // subpage.
                LabeledRow("사용한 데이터 · 알고리즘", "", onClick = { showCredits = true })
                Footnote(
                    "Keenhear는 내 기기에 있는 음악·영상 파일을 위한 플레이어입니다. 스트리밍 앱의 DRM 콘텐츠는 재생할 수 없습니다. audio-player.example",
                    modifier = Modifier.padding(bottom = 8.dp),
                )
            }

            SectionHeader("스피커 공간감 알고리즘 — 청취 비교용")
            Card {
                ToggleRow(
                    "특허 회피 알고리즘 (고정 정규화)",
                    checked = settings.taPatentFree, onCheckedChange = { settings.updateTaPatentFree(it) },
                )
            }
            // This footnote sits outside the card, so it renders below it rather than inside.
            Footnote(
                "켬(기본, 출시용): 모든 주파수에 같은 정규화 β를 쓰는 Kirkeby–Nelson(1999) 방식. " +
                        "끔: 주파수마다 β를 정하는 Choueiri 방식(프린스턴 특허, 한국·미국·일본·중국 2031~32년까지 유효) — 비교 청취용이며 출시 빌드에서는 켠 채로 둡니다. " +
                        "내장 스피커나 외부 스피커에서 공간감을 켠 상태로 비교하세요."
            )
        }
    }

    // Composed after the column so the dialog draws over the screen; confirm clears route memory
    // before closing, while dismiss and cancel just close it.
    if (showResetDialog) {
        AlertDialog(
            onDismissRequest = { showResetDialog = false },
            title = { Text("저장된 라우트를 모두 지울까요?") },
            text = { Text("출력마다 기억해 둔 라우트가 모두 삭제됩니다.") },
            confirmButton = {
                Button(onClick = { settings.clearRouteMemory(); showResetDialog = false }) { Text("진행") }
            },
            dismissButton = { TextButton({ showResetDialog = false }) { Text("취소") } },
        )
    }
}

/**
 * Shows two sectioned cards of attributions in one scrolling column with the same bottom padding
 * as the settings list.
 */
@Composable
fun CreditsScreen() {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 24.dp)) {
        SectionHeader("데이터")
        Card { ComposableSingletonsSettingsScreen.dataCredits() }
        SectionHeader("알고리즘")
        Card { ComposableSingletonsSettingsScreen.algorithmCredits() }
    }
}

/**
 * Stacks a title over a smaller description in the muted onSurfaceVariant color, with the same
 * padding for every credit entry.
 */
@Composable
internal fun Credit(title: String, description: String) {
    Column(Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
        Text(title, style = MaterialTheme.typography.titleSmall)
        Text(description, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
