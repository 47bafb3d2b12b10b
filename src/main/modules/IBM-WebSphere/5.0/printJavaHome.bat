@echo off
rem Prints, with no newline, the Java home that the WebSphere scripts use. It is run as a copy in
rem the server's bin directory, beside setupCmdLine.bat, which sets JAVA_HOME.
call "%~dp0setupCmdLine.bat" >nul
<nul set /p "=%JAVA_HOME%"
