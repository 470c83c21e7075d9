/*
 * Produces HTML pages for the demo endpoints as ByteBufs. Each public getter loads a template from
 * the classpath folder wsdemo, or from a local folder of the same name, and replaces a placeholder
 * with the caller's WebSocket location or host. The quotes and order-entry getters fall back to a
 * built-in test page when the template comes back empty. Output is encoded as US-ASCII, so
 * non-ASCII characters in a template do not come through unchanged.
 */
package ws.impl;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.util.CharsetUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

final class WSServerPageProvider
{
	private static final String NEWLINE = "\r\n";
	
	/**
	 * Builds a small test page whose script opens a WebSocket to location, appends each incoming
	 * message to a text area and sends the form value on click; location is inserted into a quoted
	 * JavaScript string as given.
	 */
	private static String generatePage(String location)
	{
		String s = null;
		
		try
		{
			StringBuilder sb = new StringBuilder();
			sb.append("<html><head><title>Web Socket Test</title></head>" + NEWLINE);
			sb.append("<body>" + NEWLINE);
			sb.append("<script type=\"text/javascript\">" + NEWLINE);
			sb.append("var socket;" + NEWLINE);
			sb.append("if (!window.WebSocket) {" + NEWLINE);
			sb.append("  window.WebSocket = window.MozWebSocket;" + NEWLINE);
			// A char plus a String concatenates, giving a closing brace followed by a line break.
			sb.append('}' + NEWLINE);
			sb.append("if (window.WebSocket) {" + NEWLINE);
			sb.append("  socket = new WebSocket(\"" + location + "\");" + NEWLINE);
			sb.append("  socket.onmessage = function(event) {" + NEWLINE);
			sb.append("    var ta = document.getElementById('responseText');" + NEWLINE);
			sb.append("    ta.value = ta.value + '\\n' + event.data" + NEWLINE);
			sb.append("  };" + NEWLINE);
			sb.append("  socket.onopen = function(event) {" + NEWLINE);
			sb.append("    var ta = document.getElementById('responseText');" + NEWLINE);
			sb.append("    ta.value = \"Web Socket opened!\";" + NEWLINE);
			sb.append("  };" + NEWLINE);
			sb.append("  socket.onclose = function(event) {" + NEWLINE);
			sb.append("    var ta = document.getElementById('responseText');" + NEWLINE);
			sb.append("    ta.value = ta.value + \"Web Socket closed\"; " + NEWLINE);
			sb.append("  };" + NEWLINE);
			sb.append("} else {" + NEWLINE);
			sb.append("  alert(\"Your browser does not support Web Socket.\");" + NEWLINE);
			sb.append('}' + NEWLINE);
			sb.append(NEWLINE);
			sb.append("function send(message) {" + NEWLINE);
			sb.append("  if (!window.WebSocket) { return; }" + NEWLINE);
			sb.append("  if (socket.readyState == WebSocket.OPEN) {" + NEWLINE);
			sb.append("    socket.send(message);" + NEWLINE);
			sb.append("  } else {" + NEWLINE);
			sb.append("    alert(\"The socket is not open.\");" + NEWLINE);
			sb.append("  }" + NEWLINE);
			sb.append('}' + NEWLINE);
			sb.append("</script>" + NEWLINE);
			sb.append("<form onsubmit=\"return false;\">" + NEWLINE);
			sb.append("<input type=\"text\" name=\"message\" value=\"Hello, World!\"/>" + "<input type=\"button\" value=\"Send Web Socket Data\"" + NEWLINE);
			sb.append("       onclick=\"send(this.form.message.value)\" />" + NEWLINE);
			sb.append("<h3>Output</h3>" + NEWLINE);
			sb.append("<textarea id=\"responseText\" style=\"width:500px;height:300px;\"></textarea>" + NEWLINE);
			sb.append("</form>" + NEWLINE);
			sb.append("</body>" + NEWLINE);
			sb.append("</html>" + NEWLINE);
			
			s = sb.toString();
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
		
		return s;
	}
	
	/**
	 * An empty string from loadPage, which is what a template that cannot be opened produces,
	 * selects the generated page; otherwise every [WS_LOCATION] is replaced.
	 */
	public static ByteBuf getQuotesPage(String location) 
	{
		String str = null;
		String s = loadPage("quotes.html");
		if(s.length() > 0)
		{
			str = s.replace("[WS_LOCATION]", location);
		}
		else
		{
			str = generatePage(location);
		}
		return Unpooled.copiedBuffer(str, CharsetUtil.US_ASCII);
	}
	public static ByteBuf getOrderEntryPage(String location) 
	{
		String str = null;
		String s = loadPage("order_entry.html");
		if(s.length() > 0)
		{
			str = s.replace("[WS_LOCATION]", location);
		}
		else
		{
			str = generatePage(location);
		}
		return Unpooled.copiedBuffer(str, CharsetUtil.US_ASCII);
	}
	/**
	 * Unlike the two getters above there is no fallback, so a missing template yields an empty
	 * buffer.
	 */
	public static ByteBuf getRequestsPage(String host) 
	{
		String s = loadPage("requests.html");
		if(s.length() > 0)
		{
			s = s.replace("[WS_HOST]", host);
		}
		return Unpooled.copiedBuffer(s, CharsetUtil.US_ASCII);
	}
	
	/**
	 * Returns the file's whole text, or an empty string when neither source can be opened; text
	 * read before a mid-read error is kept.
	 */
	private static String loadPage(String page)
	{
		StringBuilder sb = new StringBuilder(1024);
		
		try
		{
			InputStream is = WSServerPageProvider.class.getResourceAsStream("/wsdemo/"+page);
			if(is == null) 
			{
				is = new FileInputStream("wsdemo/"+page);
			}
			
			// Decodes with the platform default charset.
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			try
			{
				char[] cb = new char[1024];
				int offset = 0;
				int len = cb.length;
				
				int l;
				// Each read fills the unused tail of cb, and offset wraps to 0 once the buffer is
				// full: for example, reads of 700 and then 324 characters fill all 1024, so the
				// next read starts at 0 again. Nothing is lost because each chunk is appended as
				// soon as it is read.
				while((l = br.read(cb, offset, len)) >= 0)
				{
					sb.append(cb, offset, l);
					
					offset += l;
					
					len = cb.length - offset;
					if(len == 0)
					{
						offset = 0;
						len = cb.length;
					}
				}
			}
			catch(Throwable t)
			{
				t.printStackTrace();
			}
			
			// Skipped when opening fails, since the exception jumps straight to the outer catch.
			br.close();
			is.close();
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
		
		return sb.toString();
	}
	
	private WSServerPageProvider()
	{
	}
}
