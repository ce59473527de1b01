/*
 * Builds the app's navigation graph by binding each route string to one screen and giving that
 * screen callbacks that call navigate or popBackStack on one shared controller. Home leads to the
 * gallery, viewer, batch and settings routes. The viewer leads on to four tool routes, each
 * carrying an image URI argument. Every screen other than Home has a back callback.
 */
package com.ralmelin.imageresizer.navigation

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.ralmelin.imageresizer.ui.batch.BatchScreen
import com.ralmelin.imageresizer.ui.compress.CompressScreen
import com.ralmelin.imageresizer.ui.convert.ConvertScreen
import com.ralmelin.imageresizer.ui.editor.EditorScreen
import com.ralmelin.imageresizer.ui.gallery.GalleryScreen
import com.ralmelin.imageresizer.ui.home.HomeScreen
import com.ralmelin.imageresizer.ui.resize.ResizeScreen
import com.ralmelin.imageresizer.ui.settings.SettingsScreen
import com.ralmelin.imageresizer.ui.viewer.ViewerScreen

/**
 * contentPadding is passed only to HomeScreen. The default controller is remembered, so it
 * survives recomposition unless a caller supplies its own.
 */
@Composable
fun AppNavHost(
    startDestination: String,
    contentPadding: PaddingValues,
    navController: NavHostController = rememberNavController(),
) {
    // A single string-typed URI argument list, reused by the viewer route and all four tool
    // routes.
    val uriArg = listOf(navArgument(Routes.ARG_URI) { type = NavType.StringType })

    NavHost(navController = navController, startDestination = startDestination) {
        composable(Routes.HOME) {
            // The batch selection is not encoded in the route. It is stored in BatchHolder.uris
            // and then the batch route is opened, so that assignment must stay ahead of navigate.
            HomeScreen(
                onOpenImage = { uri -> navController.navigate(Routes.viewer(uri)) },
                onBatch = { uris ->
                    BatchHolder.uris = uris
                    navController.navigate(Routes.BATCH)
                },
                onGallery = { navController.navigate("gallery") },
                onSettings = { navController.navigate(Routes.SETTINGS) },
                contentPadding = contentPadding,
            )
        }
        // This literal must match the navigate("gallery") call in Home's onGallery, because no
        // Routes constant is used for it.
        composable("gallery") {
            GalleryScreen(
                onBack = { navController.popBackStack() },
                onOpenImage = { uri -> navController.navigate(Routes.viewer(uri)) },
            )
        }
        composable(Routes.VIEWER, arguments = uriArg) {
            ViewerScreen(
                onBack = { navController.popBackStack() },
                onResize = { uri -> navController.navigate(Routes.resize(uri)) },
                onCompress = { uri -> navController.navigate(Routes.compress(uri)) },
                onConvert = { uri -> navController.navigate(Routes.convert(uri)) },
                onEditor = { uri -> navController.navigate(Routes.editor(uri)) },
            )
        }
        composable(Routes.RESIZE, arguments = uriArg) {
            ResizeScreen(onBack = { navController.popBackStack() })
        }
        composable(Routes.COMPRESS, arguments = uriArg) {
            CompressScreen(onBack = { navController.popBackStack() })
        }
        composable(Routes.CONVERT, arguments = uriArg) {
            ConvertScreen(onBack = { navController.popBackStack() })
        }
        composable(Routes.EDITOR, arguments = uriArg) {
            EditorScreen(onBack = { navController.popBackStack() })
        }
        // Batch declares no route arguments. Home's batch callback sets BatchHolder.uris just
        // before navigating here.
        composable(Routes.BATCH) {
            BatchScreen(onBack = { navController.popBackStack() })
        }
        composable(Routes.SETTINGS) {
            SettingsScreen(onBack = { navController.popBackStack() })
        }
    }
}
