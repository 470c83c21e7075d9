/*
 * Swing window that creates a WebSocket server from the factory, wires a test handler and a
 * file-backed logger into it, and shows Start and Stop buttons over a status label. Any setup
 * error is only printed, which can leave the frame without content.
 */
package ws.test;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import ws.bridge.IWSLogger;
import ws.bridge.IWSServer;
import ws.bridge.WSServerFactory;

class TestWebSocketFrame extends JFrame
{
	private IWSServer server;

	private JLabel statusLabel;

	public TestWebSocketFrame()
	{
		try
		{
			// The server takes port 8888 from TestServerDescriptor; the same handler object is
			// passed as both request responder and event observer.
			this.server = WSServerFactory.getInstance().createServer(new TestServerDescriptor());
			TestServerDataHandler handler = new TestServerDataHandler(this.server);  
			// Building the Logger resets TestWSLog to the working directory before the server is
			// initialised with it.
			Logger logger = new Logger();

			this.server.init(handler, handler, logger);

			this.statusLabel = new JLabel("Idle");
			
			JButton buttonStart = new JButton("Start");
			buttonStart.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					eventStartServer();
				}
			});

			JButton buttonStop = new JButton("Stop");
			buttonStop.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					eventStopServer();			
				}
			});

			JPanel buttonsPanel = new JPanel();
			buttonsPanel.setLayout(new GridLayout(1, 2));
			buttonsPanel.add(buttonStart);
			buttonsPanel.add(buttonStop);
			
			JPanel statusPane = new JPanel();
			statusPane.setLayout(new BoxLayout(statusPane, BoxLayout.X_AXIS));
			statusPane.add(Box.createHorizontalGlue());
			statusPane.add(this.statusLabel);
			statusPane.add(Box.createHorizontalGlue());
			

			JPanel contentPane = new JPanel();
			contentPane.setLayout(new BorderLayout());
			contentPane.add(statusPane, BorderLayout.CENTER);
			contentPane.add(buttonsPanel, BorderLayout.SOUTH);
			
			contentPane.setPreferredSize(new Dimension(300, 100));
			
			this.setTitle("Test WebSockets");
			// Closing the window exits the process and does not stop the server first.
			this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			this.setContentPane(contentPane);
			this.pack();
		}
		catch(Throwable th)
		{
			th.printStackTrace();
		}
	}


	private void eventStartServer()
	{
		// The label shows an address built from the descriptor's port, set before start is called.
		this.statusLabel.setText("https://localhost:" + this.server.descriptor().getPort());		
		this.server.start();
	}


	private void eventStopServer()
	{
		this.statusLabel.setText("Idle");
		this.server.stop();
	}
	
	
	private class Logger implements IWSLogger
	{
		public Logger()
		{
			// init(null) drops any open log instance and points WS.log at the working directory.
			TestWSLog.init(null);
		}
		
		
		public void println(String message)
		{
			TestWSLog.println(message);
		}
		
		
		public void printException(Throwable exception)
		{
			TestWSLog.printException(exception);
		}
		
	}
}
