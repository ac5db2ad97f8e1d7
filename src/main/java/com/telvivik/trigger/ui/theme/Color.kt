/*
 * Defines the app's fixed dark palette as top-level Compose colors and re-exposes them under role
 * names for power-on, reboot, power-off and online/offline status. Each literal is a packed
 * 0xAARRGGBB value, so the first byte after 0x is opacity. Aliases are assigned from base vals, so
 * editing a base color moves every alias bound to it.
 */
package com.telvivik.trigger.ui.theme

import androidx.compose.ui.graphics.Color

// ─── Background palette ────────────────────────────────────
val BgDeep        = Color(0xFF060911)
val BgBase        = Color(0xFF0C0F1A)
val BgSurface     = Color(0xFF111827)
val BgElevated    = Color(0xFF1A2235)
val BgCard        = Color(0xFF161F30)
/**
 * Alpha 0x14 is 20 of 255, about 8 percent, so this white only faintly lightens whatever is drawn
 * beneath it.
 */
val BgGlass       = Color(0x14FFFFFF)   // faint glass overlay

// ─── Border palette ────────────────────────────────────────
val BorderSubtle  = Color(0xFF1E2D47)
val BorderDefault = Color(0xFF253450)
val BorderStrong  = Color(0xFF334D73)

// ─── Text palette ──────────────────────────────────────────
val TextPrimary   = Color(0xFFF1F5F9)
val TextSecondary = Color(0xFF8899B4)
val TextMuted     = Color(0xFF4A5F7A)

// ─── GREEN ─────────────────────────────────────────────────
val GreenVibrant  = Color(0xFF22D47E)
val GreenDim      = Color(0xFF16A361)
/**
 * Glow colors reuse the vibrant RGB with alpha 0x40, 64 of 255 or about 25 percent opacity.
 */
val GreenGlow     = Color(0x4022D47E)
val GreenBg       = Color(0xFF071A11)
val GreenBorder   = Color(0xFF0D3D22)

// ─── AMBER ────────────────────────────────────────────────
val AmberVibrant  = Color(0xFFFFB627)
val AmberDim      = Color(0xFFC47E00)
val AmberGlow     = Color(0x40FFB627)
val AmberBg       = Color(0xFF191000)
val AmberBorder   = Color(0xFF3D2C00)

// ─── RED ───────────────────────────────────────────────────
val RedVibrant    = Color(0xFFFF4757)
val RedDim        = Color(0xFFCC2233)
val RedGlow       = Color(0x40FF4757)
val RedBg         = Color(0xFF190004)
val RedBorder     = Color(0xFF3D0010)

// ─── Status: ONLINE ───────────────────────────────────────
val OnlineDot     = Color(0xFF22D47E)
val OnlineBg      = Color(0xFF071A11)
val OnlineBorder  = Color(0xFF0E3B1E)
val OnlineText    = Color(0xFF34EE91)

// ─── Status: OFFLINE ──────────────────────────────────────
val OfflineDot    = Color(0xFFFF4757)
val OfflineBg     = Color(0xFF190004)
val OfflineBorder = Color(0xFF3D0010)
val OfflineText   = Color(0xFFFF6B78)

// ─── Aliases ───────────────────────────────────────────────
val DarkBackground  = BgBase
val DarkSurface     = BgSurface
val DarkSurfaceVariant = BgElevated
val DarkCardBorder  = BorderDefault

val PowerOnGreen         = GreenVibrant
val PowerOnGreenLight    = GreenVibrant
val PowerOnBorder        = GreenVibrant
/**
 * Gradients are two-stop lists whose order sets start and end; PowerOffGradient follows RedBorder
 * and RedBg when those change.
 */
val PowerOnGradient      = listOf(Color(0xFF0E3D22), Color(0xFF061610))

val RebootAmber          = AmberVibrant
val RebootAmberLight     = AmberVibrant
val RebootBorder         = AmberVibrant
val RebootGradient       = listOf(Color(0xFF3D2800), Color(0xFF1A1000))

val PowerOffRed          = RedVibrant
val PowerOffRedLight     = RedVibrant
val PowerOffBorder       = RedVibrant
val PowerOffGradient     = listOf(RedBorder, RedBg)

val StatusOnlineBg       = OnlineBg
val StatusOnlineBorder   = OnlineBorder
val StatusOnlineText     = OnlineText
val StatusOfflineBg      = OfflineBg
val StatusOfflineBorder  = OfflineBorder
val StatusOfflineText    = OfflineText
