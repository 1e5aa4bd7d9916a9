/*
 * Exposes a native module to JavaScript that pushes playback state into NowPlayingController and
 * relays remote media commands back to JavaScript as onRemoteCommand events. On creation it
 * registers a RemoteCommandSender as the controller's command handler, and on destroy it removes
 * that handler only if it is still the active one. The context is handed to the controller both at
 * creation and on every update.
 */
package nowplaying

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.nowplaying.NowPlayingController
import expo.modules.nowplaying.NowPlayingInfo

class NowPlayingModule : Module() {

  private class RemoteCommandSender(
    private val module: NowPlayingModule
  ) : (String, Double?) -> Unit {
    override fun invoke(command: String, positionMs: Double?) {
      val body = mutableMapOf<String, Any?>("command" to command)
      // positionMs is left out of the event body when it is null, so listeners then receive only
      // the command name.
      if (positionMs != null) body["positionMs"] = positionMs
      module.sendEvent("onRemoteCommand", body)
    }
  }

  private var commandListener: ((String, Double?) -> Unit)? = null

  override fun definition() = ModuleDefinition {
    Name("RockolaNowPlaying")
    Events("onRemoteCommand")

    OnCreate {
      appContext.reactContext?.let { NowPlayingController.initContext(it) }

      val sender = RemoteCommandSender(this@NowPlayingModule)
      // The sender is kept here so OnDestroy can compare it by identity with the controller's
      // current handler.
      commandListener = sender
      NowPlayingController.setCommandHandler(sender)

      NowPlayingController.scheduleClear()
    }

    Function("update") { state: NowPlayingInfo ->
      appContext.reactContext?.let { NowPlayingController.initContext(it) }
      NowPlayingController.updateState(state.toState())
    }

    Function("clear") {
      NowPlayingController.scheduleClear()
    }

    OnActivityDestroys {
      NowPlayingController.scheduleClear()
    }

    OnDestroy {
      // Clear our handler if it's still the active one; don't nuke a newer module
      // instance's handler.
      if (NowPlayingController.commandHandler === commandListener) {
        NowPlayingController.setCommandHandler(null)
      }
      commandListener = null
      NowPlayingController.scheduleClear()
    }
  }
}
