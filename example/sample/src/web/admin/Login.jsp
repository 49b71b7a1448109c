<?xml version="1.0" encoding="UTF-8"?>
<jsp:root version="1.2" xmlns:jsp="http://java.sun.com/JSP/Page" xmlns:f="http://java.sun.com/jsf/core" xmlns:h="http://java.sun.com/jsf/html">
    <f:view>
        <html>
            <body>
                <h:form id="form1">
                    <h:commandButton id="loginButton" value="Log in" action="success"/>
                </h:form>
            </body>
        </html>
    </f:view>
</jsp:root>
