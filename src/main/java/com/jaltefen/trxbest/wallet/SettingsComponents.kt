/*
 * Building blocks for an iOS-style settings screen in Compose. SettingsGroup stacks an optional
 * gray caption, a white rounded card around caller content and an optional footnote. SettingsRow
 * draws one row of that card: a tinted icon, a title that fills the width, then a trailing slot or
 * a chevron. SettingsDivider draws a hairline between rows, and its 57 dp inset equals a row's 16
 * dp padding plus 25 dp icon plus 16 dp spacer, so it starts under the title text.
 */
package com.jaltefen.trxbest.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Default icon tint for SettingsRow when its text colour is left at black.
 */
val settingsBlue = Color(0xFF0088FF)
/**
 * Caption and footnote colour of SettingsGroup.
 */
val settingsGray = Color(0xFF8E8E93)

@Composable
fun SettingsGroup(
    title: String? = null,
    subtitle: String? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    // The 9 dp gap applies only between children actually emitted, so a group with no title and no
    // subtitle is just the card.
    Column(
        verticalArrangement = Arrangement.spacedBy(9.dp),
        horizontalAlignment = Alignment.Start
    ) {
        title?.let {
            androidx.compose.material3.Text(
                text = it,
                modifier = Modifier.padding(start = 16.dp),
                color = settingsGray,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
        // Clipping comes before the background so the white fill gets the 26 dp corners; content
        // runs in this Column's scope, so rows stack with no spacing of their own.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(26.dp))
                .background(Color.White),
            content = content
        )
        subtitle?.let {
            androidx.compose.material3.Text(
                text = it,
                modifier = Modifier.padding(horizontal = 16.dp),
                color = settingsGray,
                fontSize = 13.sp,
                lineHeight = 19.sp
            )
        }
    }
}

@Composable
fun SettingsRow(
    title: String,
    icon: ImageVector,
    textColor: Color = Color.Black,
    showChevron: Boolean = true,
    onClick: (() -> Unit)? = null,
    enabled: Boolean = true,
    trailing: @Composable (RowScope.() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // Modifier order matters: the alpha dims the whole row to 40% when disabled, and clickable
    // sits before padding so the touch and ripple area includes the padding; with a null onClick
    // no clickable is added at all.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 54.dp)
            .alpha(if (enabled) 1f else 0.4f)
            .then(onClick?.let { Modifier.clickable(enabled = enabled, onClick = it) } ?: Modifier)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(25.dp),
            // With the default black text colour the icon uses the settings blue
            tint = if (textColor == Color.Black) settingsBlue else textColor
        )
        Spacer(modifier = Modifier.width(16.dp))
        // The weight takes all width left after the icon and spacers, pushing the trailing content
        // or chevron to the end.
        androidx.compose.material3.Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = textColor,
            fontSize = 17.sp
        )
        Spacer(modifier = Modifier.width(8.dp))
        // A trailing slot wins over showChevron, so the chevron is drawn only when trailing is
        // null and showChevron is true.
        if (trailing != null) {
            trailing()
        } else if (showChevron) {
            Icon(
                imageVector = Icons.Outlined.ChevronRight,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = Color(0xFFC7C7CC)
            )
        }
    }
}

@Composable
fun SettingsDivider(inset: Boolean = true) {
    HorizontalDivider(
        modifier = Modifier.padding(start = if (inset) 57.dp else 16.dp, end = 16.dp),
        thickness = 0.5.dp,
        color = Color(0xFFE5E5EA)
    )
}
