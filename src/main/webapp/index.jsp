<%@ taglib prefix="edit" uri="/WEB-INF/editfile.tld" %>
<html>
<head>
<title>Edit a file</title>
<script>
  function saved() { document.getElementById("status").innerHTML = "Saved."; }
  function showLength(length) { document.getElementById("status").innerHTML += " New length: " + length; }
</script>
</head>
<body>
<edit:editFile file="sample.txt" afterSave="saved" callback="showLength"/>
<p id="status"></p>
</body>
</html>
