// Stand-in for the server's files: per-group and per-event file directories, files sent in chats, and the folder repository with group visibility.
package agencyserver

import com.google.gson.JsonObject

data class FileRec(
    var company: String = "",
    var TID: String = "",
    var M_FILE_LOCATION: String = "",
    var M_FILE_TYPE: String = "D",
    var M_FILE_DESC: String = "",
    var M_GROUP_ID: String = "",
    var M_SENDER_ID: String = "",
    var M_SEND_TIME: String = "",
    var M_STATUS: String = "Y"
)

/** An entry of the repository: M_TYPE_CATE "F" folder, "D" document, "P" photo; M_PARENT_ID "" is the top level. */
data class RepoRec(
    var company: String = "",
    var TID: String = "",
    var M_TYPE_CATE: String = "F",
    var M_SEQ: String = "10",
    var M_PARENT_ID: String = "",
    var M_TYPE_DESC: String = "",
    var M_CREATE_DATE: String = "",
    var M_TYPE_URL: String = "",
    var createUser: String = "",
    var groups: MutableList<String> = ArrayList()
)

object Files : Module {
    val files = ArrayList<FileRec>()
    val repo = ArrayList<RepoRec>()

    override fun reset(seed: JsonObject) {
        files.clear()
        repo.clear()
        seed.arr("files").mapTo(files) { gson.fromJson(it, FileRec::class.java).apply { M_SEND_TIME = seedTime(M_SEND_TIME) } }
        seed.arr("file_repo").mapTo(repo) { gson.fromJson(it, RepoRec::class.java).apply { M_CREATE_DATE = seedTime(M_CREATE_DATE) } }
    }

    override val routes: Map<String, (Req) -> Any?> = mapOf(
        "AMS_GetFileDirectoryGroupList" to ::directories,
        "AMS_GetFileListByGroup" to { r ->
            val c = r.session().company
            mapOf("file_list" to files.filter { it.company == c && it.M_GROUP_ID == r.s("group_id") && it.M_STATUS == "Y" }.map { wire(it, "company") })
        },
        "AMS_GetChatFile" to ::chatFiles,
        "AMS_FileHandler" to ::fileHandler,
        "AMS_GetFileRepoLibrary" to ::library,
        "AMS_FileRepoHandler" to ::repoHandler,
        "AMS_FileRepoFolderHandler" to ::repoHandler
    )

    /** The user's groups, events and direct chats, each a directory. */
    private fun directories(r: Req): Any {
        val s = r.session()
        val groups = Groups.ofUser(s.company, s.userkey).map { mapOf("M_TITLE" to it.title, "TID" to it.TID, "M_TYPE" to "GROUP") }
        val events = Events.ofUser(s.company, s.userkey).map { mapOf("M_TITLE" to it.M_EVENT_TITLE, "TID" to it.TID, "M_TYPE" to "EVENT") }
        val direct = Chat.titleList(s.company, s.userkey).filter { it["GROUP_TYPE"] == "D" }.map { mapOf("M_TITLE" to it["MESSAGE_DESC"], "TID" to it["MESSAGE_TO"], "M_TYPE" to "DIRECT") }
        return mapOf("file_folder_list" to groups + events + direct)
    }

    /** Photos and documents sent in a group chat (m_group_id) or between the user and m_message_to. */
    private fun chatFiles(r: Req): Any {
        val s = r.session()
        val group = r.s("m_group_id")
        val peer = r.s("m_message_to")
        val me = r.s("login_name").ifEmpty { s.userkey }
        return mapOf("file_list" to Chat.messages.filter { m ->
            m.str("company_id") == s.company && m.str("M_FILE_FLAG") == "Y" && m.str("M_DELETE_FLAG") != "Y" && m.str("M_FILE_TYPE") in setOf("P", "D") &&
                if (group.isNotEmpty()) m.str("M_GROUP_DIRECT_FLAG") == "G" && m.str("M_MESSAGE_TO") == group
                else m.str("M_GROUP_DIRECT_FLAG") == "D" && setOf(m.str("M_MESSAGE_FROM"), m.str("M_MESSAGE_TO")) == setOf(me, peer)
        }.map { m ->
            mapOf(
                "M_FILE_LOCATION" to m.str("M_FILE_URL"), "M_FILE_TYPE" to m.str("M_FILE_TYPE"),
                "M_FILE_DESC" to m.str("M_FILE_DESC").ifEmpty { m.str("M_FILE_URL").substringAfterLast('/') }, "M_GROUP_ID" to m.str("M_GROUP_ID"),
                "M_SENDER_ID" to m.str("M_MESSAGE_FROM"), "M_SEND_TIME" to m.str("M_SENT_TIME"), "M_STATUS" to "Y", "TID" to m.str("MESSAGE_TID")
            )
        })
    }

    /** add: one file per part into directory m_group_id; delete: m_file_id. */
    private fun fileHandler(r: Req): Any {
        val s = r.session()
        when (r.s("type")) {
            "add" -> r.files.forEach { u ->
                files += FileRec(
                    s.company, nextId(), saveUpload(u), r.v("m_file_type").ifEmpty { "D" }, r.v("m_file_desc").ifEmpty { u.fileName },
                    r.v("m_group_id"), r.v("m_sender_id").ifEmpty { s.userkey }, now()
                )
            }
            "delete" -> files.removeIf { it.company == s.company && it.TID == r.s("m_file_id") }
        }
        return mapOf("update_result" to "Y")
    }

    /** Seen by a company admin, by its creator, or when it has no groups or one of the user's groups. */
    private fun visible(e: RepoRec, s: Session): Boolean =
        e.groups.isEmpty() || e.createUser == s.userkey || Users.find(s.company, s.userkey)?.securityKey == "ADMIN" ||
            e.groups.any { s.userkey in Groups.memberKeys(s.company, it) }

    private fun library(r: Req): Any {
        val s = r.session()
        val list = repo.filter { it.company == s.company && it.M_PARENT_ID == r.s("parent_id") && visible(it, s) }
        return mapOf(
            "file_library_list" to list.map { wire(it, "company", "createUser", "groups") },
            "file_library_group_id" to list.flatMap { e -> e.groups.map { mapOf("M_REPO_ID" to e.TID, "M_GROUP_ID" to it) } }
        )
    }

    /** Folders (m_type_cate F, no file) and documents/photos (one entry per file part on add): add, modify (name and groups) or delete (a folder with everything in it). */
    private fun repoHandler(r: Req): Any {
        val s = r.session()
        val groups = jsonArray(r.s("file_repo_group_list")).map { it.asString }.toMutableList()
        fun entry(desc: String, url: String) = RepoRec(
            s.company, nextId(), r.v("m_type_cate").ifEmpty { "F" }, r.v("m_seq").ifEmpty { "10" }, r.v("m_parent_id"), desc, now(), url, s.userkey, groups
        )
        val key = r.s("m_file_repo_key")
        when (r.s("type")) {
            "add" -> if (r.files.isEmpty()) repo += entry(r.v("m_type_desc"), "") else r.files.forEach { repo += entry(it.fileName, saveUpload(it)) }
            "modify" -> repo.firstOrNull { it.company == s.company && it.TID == key }?.let { e ->
                r.v("m_type_desc").takeIf { it.isNotEmpty() }?.let { e.M_TYPE_DESC = it }
                e.groups = groups
            }
            "delete" -> {
                val gone = hashSetOf(key)
                while (repo.any { it.company == s.company && it.M_PARENT_ID in gone && gone.add(it.TID) }) Unit
                repo.removeIf { it.company == s.company && it.TID in gone }
            }
        }
        return mapOf("update_result" to "Y")
    }
}
