/*
 * Thin wrappers over NavController: one follows generated directions, the other goes to a
 * destination id with an optional argument bundle, null meaning none.
 */
package util

import android.os.Bundle
import androidx.navigation.NavController
import androidx.navigation.NavDirections

object NavigationUtils {
    fun navigate(navController: NavController, directions: NavDirections) = navController.navigate(directions)

    fun navigateWithArgs(navController: NavController, destinationId: Int, args: Bundle? = null) =
        navController.navigate(destinationId, args)
}
