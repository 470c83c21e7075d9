/*
 * Sets the application flag, then shows the WebSocket test window centred on the screen.
 */
package ws.test;

public class Main
{
	public static boolean RUNNING_AS_APPLICATION = false;
	
	public static void main(String[] args) 
	{
		// The flag is set before the frame is built, so code that reads it during construction
		// already sees application mode.
		RUNNING_AS_APPLICATION = true;
		
		TestWebSocketFrame frame = new TestWebSocketFrame();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}

}
