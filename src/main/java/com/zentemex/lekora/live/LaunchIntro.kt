package com.zentemex.lekora.live

import android.graphics.SurfaceTexture
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.widget.FrameLayout
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.delay

/**
 * Pantalla de bienvenida al arrancar la app. Reproduce la animación del logo
 * (recurso raw "logo") sobre fondo blanco y al terminar (o
 * tras 12 s como tope) invoca onDone. El audio del clip se silencia; solo se
 * ve la animación. Si el recurso no existe, muestra un texto estático breve.
 */
@Composable
fun LaunchIntro(onDone: () -> Unit) {
    val context = LocalContext.current
    val videoRes = remember {
        context.resources.getIdentifier("logo", "raw", context.packageName)
    }
    val finished = remember { mutableStateOf(false) }

    // Both the timer and the player's completion or error handlers call this, so the flag makes
    // sure onDone runs only once, whichever comes first.
    fun finish() {
        if (!finished.value) {
            finished.value = true
            onDone()
        }
    }

    // Tope de seguridad: nunca bloquear el arranque más de ~12 s.
    // Si no hay vídeo, una espera breve y entra.
    LaunchedEffect(Unit) {
        // With no clip there is nothing to wait for, so 900 ms gives a short static screen. With a
        // clip, 12 s is only an upper limit; completion normally ends the intro sooner.
        delay(if (videoRes == 0) 900L else 12_000L)
        finish()
    }

    Box(
        modifier = Modifier.fillMaxSize().background(Color.White),
        contentAlignment = Alignment.Center
    ) {
        // getIdentifier returns 0 when there is no raw "logo" resource, and that value picks the
        // text fallback here and the short delay above.
        if (videoRes != 0) {
            AndroidView(
                factory = { ctx ->
                    val container = FrameLayout(ctx).apply {
                        setBackgroundColor(android.graphics.Color.WHITE)
                    }
                    // La superficie de vídeo nace oculta: solo se muestra cuando el
                    // decodificador pinta el primer frame (MEDIA_INFO_VIDEO_RENDERING_START),
                    // así no se ve ni un rectángulo negro de carga.
                    val texture = TextureView(ctx).apply { alpha = 0f }
                    container.addView(
                        texture,
                        FrameLayout.LayoutParams(1, 1, Gravity.CENTER)
                    )
                    var mediaPlayer: MediaPlayer? = null
                    var surface: Surface? = null
                    texture.surfaceTextureListener =
                        object : TextureView.SurfaceTextureListener {
                            override fun onSurfaceTextureAvailable(
                                st: SurfaceTexture,
                                width: Int,
                                height: Int
                            ) {
                                val uri = Uri.parse(
                                    "android.resource://${context.packageName}/$videoRes"
                                )
                                // Construimos el MediaPlayer a mano (no con create()) para
                                // escuchar cuándo se pinta el primer fotograma.
                                surface = Surface(st)
                                // The player is kept in the outer variable so that
                                // onSurfaceTextureDestroyed can release it if the view goes away
                                // before the clip ends.
                                val mp = MediaPlayer().also { mediaPlayer = it }
                                mp.setDataSource(ctx, uri)
                                mp.setSurface(surface)
                                mp.setVolume(0f, 0f) // silencia el audio del clip
                                // Muestra el vídeo justo cuando pinta su primer fotograma.
                                mp.setOnInfoListener { _, what, _ ->
                                    if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                                        texture.alpha = 1f
                                    }
                                    // Returning false only means this listener does not consume
                                    // the info event; it has no other effect on playback.
                                    false
                                }
                                mp.setOnPreparedListener { player ->
                                    // Tamaño real del clip y su rotación (90/270 intercambia
                                    // ancho y alto).
                                    var vw = player.videoWidth
                                    var vh = player.videoHeight
                                    // If reading the metadata fails, the unrotated size from the
                                    // player is kept, and a 90/270 clip would then be fitted with
                                    // its width and height swapped.
                                    runCatching {
                                        val mmr = MediaMetadataRetriever()
                                        mmr.setDataSource(ctx, uri)
                                        val rot = mmr.extractMetadata(
                                            MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION
                                        )?.toIntOrNull() ?: 0
                                        mmr.release()
                                        if (rot == 90 || rot == 270) {
                                            val tmp = vw; vw = vh; vh = tmp
                                        }
                                    }
                                    // Caja con el MISMO aspecto que el clip, centrada y
                                    // ajustada al contenedor (window-fit).
                                    // Lo que sobre del contenedor queda blanco a los
                                    // lados — liso, sin cortes y sin deformar.
                                    container.post {
                                        // The container may not be measured yet, so a size of 0 is
                                        // raised to 1. This keeps the aspect-ratio division below
                                        // from dividing by zero.
                                        val cw = container.width.coerceAtLeast(1)
                                        val ch = container.height.coerceAtLeast(1)
                                        // If the size is unknown, 9:16 portrait is used. Example:
                                        // a 1080x1920 clip gives 0.5625. In a 1080x2400 container
                                        // (0.45), videoAr is larger, so the box is 1080 wide and
                                        // 1080 / 0.5625 = 1920 high, centred with white above and
                                        // below.
                                        val videoAr = if (vw > 0 && vh > 0) vw / vh.toFloat()
                                                      else 9f / 16f
                                        val cAr = cw / ch.toFloat()
                                        val tw: Int
                                        val th: Int
                                        if (videoAr > cAr) {   // más ancho → limita el ancho
                                            tw = cw
                                            th = (cw / videoAr).toInt()
                                        } else {              // más alto → limita el alto
                                            th = ch
                                            tw = (ch * videoAr).toInt()
                                        }
                                        texture.layoutParams =
                                            FrameLayout.LayoutParams(tw, th, Gravity.CENTER)
                                        // La superficie ya tiene tamaño: arranca a
                                        // reproducir. El fotograma se muestra cuando
                                        // realmente se pinta (alpha lo ajusta onInfo),
                                        // así no se ve rectángulo negro.
                                        // A player released meanwhile is not started.
                                        if (mediaPlayer === player) player.start()
                                    }
                                }
                                mp.setOnCompletionListener {
                                    runCatching { it.release() }
                                    // The reference is cleared after release so that a later
                                    // onSurfaceTextureDestroyed does not release the same player
                                    // again.
                                    mediaPlayer = null
                                    surface?.release(); surface = null
                                    finish()
                                }
                                mp.setOnErrorListener { p, _, _ ->
                                    runCatching { p.release() }
                                    mediaPlayer = null
                                    surface?.release(); surface = null
                                    finish()
                                    // Returning true marks the error as handled, so MediaPlayer
                                    // does not also call the completion listener. The player is
                                    // already released at this point.
                                    true
                                }
                                // This is asynchronous, so sizing and start happen later in the
                                // prepared listener, which may run after the surface is gone.
                                mp.prepareAsync()
                            }

                            override fun onSurfaceTextureSizeChanged(
                                st: SurfaceTexture,
                                width: Int,
                                height: Int
                            ) {}

                            override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}

                            override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
                                // Se destruye al terminar/salir: liberar el reproductor a mano.
                                runCatching { mediaPlayer?.release() }
                                mediaPlayer = null
                                surface?.release(); surface = null
                                // Returning true lets the TextureView release the SurfaceTexture
                                // itself. Only the Surface wrapper made from it is released here.
                                return true
                            }
                        }
                    container
                },
                modifier = Modifier.fillMaxSize()
            )
        } else {
            // Respaldo si no está el recurso raw "logo": texto breve.
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                Text(
                    text = "LEKORA",
                    fontSize = 28.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    text = "POWERED BY TRUST",
                    fontSize = 11.sp,
                    letterSpacing = 2.sp,
                    color = Color.Gray
                )
            }
        }
    }
}
