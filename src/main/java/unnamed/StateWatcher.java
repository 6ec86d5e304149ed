/*
 * Loads a scene on a background thread. start sets the running flag and starts a thread that
 * repeatedly calls the loader chosen by GameMain.sceneNext, passing GameMain.sceneArg as a step
 * counter. Once that loader returns true and more than two seconds have passed since
 * GameMain.instance.startTime, it calls enterMain and clears the flag, which ends the loop.
 */
package unnamed;

import java.io.IOException;

public final class StateWatcher
  implements Runnable
{
  public boolean running;
  
  public final void start()
  {
    // The flag is set before the thread starts so that run does not find it false on its first
    // check and exit at once.
    this.running = true;
    new Thread(this).start();
  }
  
  public final void stop()
  {
    this.running = false;
  }
  
  public final void run()
  {
    while (this.running)
    {
      switch (GameMain.sceneNext)
      {
      case 3: 
        if ((NodeMap.loadStep(GameMain.sceneArg)) && (System.currentTimeMillis() - GameMain.instance.startTime > 2000L))
        {
          GameMain.instance.enterMain();
          stop();
        }
        break;
      case 4: 
        if (GameMain.instance.roaming != null) {
          try
          {
            if ((GameMain.instance.roaming.loadStep(GameMain.sceneArg)) && (System.currentTimeMillis() - GameMain.instance.startTime > 2000L))
            {
              GameMain.instance.enterMain();
              stop();
            }
          }
          catch (IOException e)
          {
            e.printStackTrace();
            stop();
          }
        }
        break;
      case 5: 
        if ((GameMain.instance.battle != null) && (GameMain.instance.battle.loadStep(GameMain.sceneArg)) && (System.currentTimeMillis() - GameMain.instance.startTime > 2000L))
        {
          GameMain.instance.enterMain();
          stop();
        }
        break;
      case 6: 
        if ((SceneRunner.loadStep(GameMain.sceneArg)) && (System.currentTimeMillis() - GameMain.instance.startTime > 2000L))
        {
          GameMain.instance.enterMain();
          stop();
        }
        break;
      case 11: 
        if ((GameMain.instance.loadGame(GameMain.sceneArg)) && (System.currentTimeMillis() - GameMain.instance.startTime > 2000L))
        {
          // After a save is loaded, the next scene becomes the value kept in saveSlotMode instead
          // of staying at 11.
          GameMain.sceneNext = GameMain.instance.saveSlotMode;
          GameMain.instance.enterMain();
          stop();
        }
        break;
      }
      // The step counter grows by one on every pass, including passes where no case matches or the
      // loader is not finished.
      GameMain.sceneArg += 1;
    }
  }
}
