/*
 * Two composables built on the Beta state: a full-screen lock that shows the expiry date with a
 * download button and a re-check button, and a slim bar that appears only while Beta.warning is
 * true and shows the days left. Both open Beta.DOWNLOAD_URL through the composition's URI handler.
 */
package kr.prinevia.keenhear.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kr.prinevia.keenhear.data.Beta

/** 베타 만료 잠금 화면: 새 빌드 받기, 다시 확인. */
@Composable
fun BetaExpiredScreen() {
    // Taken from the composition local here because the click lambdas below run outside
    // composition.
    val uri = LocalUriHandler.current
    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("베타 기간이 끝났습니다", style = MaterialTheme.typography.headlineSmall)
            Text(
                "이 빌드는 ${Beta.expiresText}에 만료되었습니다. 새 빌드를 받아 설치해 주세요.",
                color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center,
            )
            Button(onClick = { uri.openUri(Beta.DOWNLOAD_URL) }, content = ComposableSingletonsBetaExpiredScreen.getNewBuildButtonText)
            // Only calls Beta.refresh; whether this screen is left depends on what that call
            // changes in the Beta state.
            OutlinedButton(onClick = { Beta.refresh() }, content = ComposableSingletonsBetaExpiredScreen.checkAgainButtonText)
        }
    }
}

/** 만료 WARN_DAYS 일 전부터 보이는 경고 바. */
@Composable
fun BetaWarningBar() {
    // Returning before any layout means the bar takes no space at all when no warning is due.
    if (!Beta.warning) return
    val uri = LocalUriHandler.current
    Surface(color = MaterialTheme.colorScheme.tertiaryContainer) {
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the message all the width the button doesn't need, which keeps the
            // button at the end of the row.
            Text(
                "베타 만료까지 ${Beta.daysLeft}일 남았습니다",
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onTertiaryContainer,
                style = MaterialTheme.typography.bodySmall,
            )
            TextButton(onClick = { uri.openUri(Beta.DOWNLOAD_URL) }, content = ComposableSingletonsBetaExpiredScreen.newBuildButtonText)
        }
    }
}
