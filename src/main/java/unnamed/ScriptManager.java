/*
 * Runs script commands sent by a Collider. loadMapScript and toScript read a script path from the
 * caller, stop the caller, load the script into a new context, push it and call its main.
 * returnScript pops the newest context and restarts its caller, so calls nest like a call stack.
 * The stack is static and is replaced by each new ScriptManager.
 */
package unnamed;

import java.util.Vector;

public class ScriptManager implements Drawable
{
	public static String currentScript = "";
	public static Vector stack;
	
	public ScriptManager()
	{		
		stack = new Vector();		
	}
	
	public ScriptContext pop() 
	{
		int size = stack.size();
		if (size < 1) 
		{
			return null;
		}
		ScriptContext context = (ScriptContext)stack.elementAt(size - 1);
		stack.removeElementAt(size - 1);
		return context;
	}
	
	public void push(ScriptContext context)
	{
		if (context  == null) 
		{
			GameCanvas.logMessage("addTemp() null");
			return;
		}
		stack.addElement(context);
	}

	public void execute(Collider caller, String funcName)
	{
		if (funcName.equals("loadMapScript"))
		{
			String scriptPath = caller.readString();
			// Only map scripts update currentScript.
			currentScript = scriptPath;
			caller.setRunning(false);
			ScriptContext context = new ScriptContext();
			context.caller = caller;
			context.script = Renderer.loadScript(scriptPath, context);
			// The context is pushed before main runs, so it is already on the stack while main
			// executes.
			push(context);
			context.script.call("main");
		}
		else if (funcName.equals("toScript")) 
		{
			String scriptPath = caller.readString();
			caller.setRunning(false);
			ScriptContext context = new ScriptContext();
			context.caller = caller;
			context.script = Renderer.loadScript(scriptPath, context);
			push(context);
			context.script.call("main");
		}
		else if (funcName.equals("returnScript")) 
		{
			ScriptContext context = pop();
			if (context != null)
			{
				context.caller.setRunning(true);
			}
		}
	}


}
