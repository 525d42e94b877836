/*
 * A JSP body tag that puts its page behind HTTP Basic authentication. doAfterBody stores the body
 * text in sBody and clears it. doEndTag then reads the Authorization header and decodes the
 * credentials with readMime, decode and toString. It compares them with the name and password
 * attributes: on a match the rest of the page renders, otherwise it re-challenges, redirects or
 * forwards according to error. dropData clears the attributes once a header has been checked, and
 * again on release.
 */
package com.cj.auth;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class ProtectFileTag extends BodyTagSupport {


    //需要保护的文件夹密码。
    private String password = null;
    public void setPassword( String value ){ password = value; }
    public String getPassword(){ return password; }

    //如果密码验证失败，跳到哪一个页面？
    private String error = null;
    public void setError( String value ){ error = value; }
    public String getError(){ return error; }

    //用户验证时的提示内容
    private String realm = null;
    public void setRealm( String value ){ realm = value; }
    public String getRealm(){ return realm; }

    //输入密码的用户名
    private String name = null;
    public void setName( String value ){ name = value; }
    public String getName(){ return name; }

    //接受body
    private String sBody = null;

    //处理标签体，并清空BodyContent
    public int doAfterBody() throws JspException{

        //将body部分的外部内容保存在属性中
        BodyContent body = getBodyContent();
        // A missing body leaves sBody as an empty string rather than null; returning SKIP_BODY
        // means the body is processed only once.
        if( body != null ){
            sBody = body.getString();
            //释放Content
            body.clearBody();
        }else{
            sBody = "";
        }
        return SKIP_BODY;
    }

    //验证用户
    public int doEndTag() throws JspException{

        //捕获请求的内容
        HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();
        HttpServletResponse res = (HttpServletResponse)pageContext.getResponse();
        String head;

        //对没有认证头部的认证考虑
        if( (head = req.getHeader( "Authorization" ) )== null ){
            // With no header, a 401 status and a Basic challenge carrying realm are sent, and
            // SKIP_PAGE stops the rest of the page.
            res.setStatus( res.SC_UNAUTHORIZED );
            res.setHeader( "WWW-Authenticate", "BASIC realm=\"" + realm + "\"" );
            return this.SKIP_PAGE;
        }

        //取出用户名和密码
        UserBean user = new UserBean();
        // The empty defaults make a header that cannot be parsed compare as an empty name and
        // password rather than null.
        user.setUserName( "" );
        user.setPassword( "" );
        head = head.trim();
        // The last space separates the scheme from the token. For "Basic dXNlcjpwdw==" the index
        // is 5, and the trimmed substring is the token.
        int nIndex = head.lastIndexOf( " " );
        if( nIndex> 0 ){
            String credentials = toString( readMime( head.substring( nIndex ).trim() ) );
            // The split is at the first colon, so a password may contain colons but a name cannot.
            // For "user:pw" the index is 4, giving "user" and "pw".
            nIndex = credentials.indexOf( ":" );
            if( nIndex> 0 ){
                user.setUserName( credentials.substring( 0, nIndex ) );
                user.setPassword( credentials.substring( nIndex + 1 ).trim() );
            }
        }
        //名称和密码如果正确，就输出资源！
        if( password.equals( user.getPassword() ) && name.equals( user.getUserName() ) ){
            //清空相关数据
            dropData();
            // Both password and name must be set, because equals is called on them.
            return this.EVAL_PAGE;

        //帐号失败
        }else{
            try{
                //根据error决定：要求再次验证、重定向或转发
                if( error == null ){
                    // With no error page, the client is challenged again.
                    res.setStatus( res.SC_UNAUTHORIZED );
                    res.setHeader( "WWW-Authenticate", "BASIC realm=\"" + realm + "\"" );
                }
                else if( error.startsWith( "http:" ) || error.startsWith( "https:" ) ){
                    // An absolute http or https URL is redirected to; any other value is forwarded
                    // to as a context path.
                    res.sendRedirect( error );
                }
                else{
                    RequestDispatcher dispatch = pageContext.getServletContext().getRequestDispatcher( error );
                    dispatch.forward( req, res );
                }

            }catch( Exception ex ){
                // Any exception from the redirect or forward is rethrown as a JspException
                // carrying its text.
                throw new JspException( ex.toString() );
            }
            dropData();
        }
        return this.SKIP_PAGE;
    }

    //释放所有资源，清除数据
    public void release(){
        dropData();
    }

    //把各个成员属性设置为空
    private void dropData(){
        // sBody is not reset here.
        password = null;
        name = null;
        error = null;
        realm = null;
    }

    //int[]转换为String
    private String toString( int[] data ){
        StringBuffer buffer = new StringBuffer( "" );
        if( data == null ) return buffer.toString();
        // Each decoded value becomes one char, so bytes 0 to 255 map one-to-one.
        for( int k=0; k<data.length; k++ ) buffer.append( (char)data[k] );
        return buffer.toString();
    }

    //BASE64算法解码
    //传入Mime的字符串，输出对应的字节编码
    private int[] readMime( String value ){
        if( value == null ) return null;
        int len = value.length();
        // Input shorter than four characters yields null, which toString turns into "".
        if( len < 4 ) return null;
        byte inBytes[] = value.getBytes();
        int result[];
        int inIndex = 0, outIndex = 0;
        int sextets[] = new int[4];
        // Padding ('=' is 61) sets the output size. "dXNlcjpwdw==" has length 12 and '=' second
        // from last, so 12/4*3-2 = 7 bytes.
        if( inBytes[len - 2] == 61 ) result = new int[( len / 4 ) * 3 - 2];
        else
            if( inBytes[len - 1] == 61 ) result = new int[( len / 4 ) * 3 - 1];
            else
                result = new int[( len / 4 ) * 3];
            do{
                // Stops when fewer than four characters remain or the output is full.
                if( inIndex > len - 4 || outIndex >= result.length ) return result;
                sextets[0] = decode( inBytes[inIndex] );
                sextets[1] = decode( inBytes[inIndex + 1] );
                sextets[2] = decode( inBytes[inIndex + 2] );
                sextets[3] = decode( inBytes[inIndex + 3] );
                // The three output bytes combine sextets 6+2, 4+4 and 2+6 bits.
                result[outIndex] = ( sextets[0] << 2 | sextets[1] >> 4 );
                outIndex++;
                // A pad in the third or fourth position ends decoding after one or two bytes of
                // the final group.
                if( inBytes[inIndex + 2] == 61 ) return result;
                result[outIndex] = ( ( sextets[1] & 0xf ) << 4 | ( sextets[2] >> 2 ) & 0xf );
                outIndex++;
                if( inBytes[inIndex + 3] == 61 ) return result;
                result[outIndex] = ( sextets[2] & 3 ) << 6 | sextets[3];
                outIndex++;
                inIndex += 4;
            } while( true );
    }

    //从字节到6bits的转换
    private byte decode( byte value ){
        byte result = value;
        // Maps A-Z to 0-25, a-z to 26-51, digits to 52-61, '+' to 62 and '/' to 63. Any other byte
        // is returned unchanged.
        if( value >= 65 && value <= 90 ) result = (byte)( value - 65 );
        else
            if( value >= 97 && value <= 122 ) result = (byte)( 26 + value - 97 );
            else
                if( value >= 48 && value <= 57 ) result = (byte)( 52 + value - 48 );
                else
                    if( value == 43 ) result = 62;
                    else
                        if( value == 47 ) result = 63;
        return result;
    }

}
