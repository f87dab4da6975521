/*
 * Wraps JGit operations on a per-user local working copy of a remote Git repository: checking
 * credentials with ls-remote, listing branches, cloning, pulling, committing chosen files,
 * pushing, resetting, and reading files from disk or from HEAD. Every method is static and keeps
 * no state between calls. The only thing they share is the local directory path, and each call
 * reopens the repository from its ".git" folder and closes it in finally. checkAccount and pull
 * clone first when the directory or its ".git" is missing, then pull; commit and push act on that
 * copy. Most failures come back as strings ("success", "noPermission", "nofile", "nochange" or an
 * exception message) instead of being thrown.
 */
package kd.bos.designer.unittest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.eclipse.jgit.api.AddCommand;
import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.CommitCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.PullCommand;
import org.eclipse.jgit.api.PullResult;
import org.eclipse.jgit.api.PushCommand;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.InvalidRemoteException;
import org.eclipse.jgit.api.errors.NoHeadException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.merge.MergeStrategy;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.jgit.treewalk.TreeWalk;

/**
 * 提供Git代码托管
 *
 */
public class GitHostingServiceImpl {
    /**
     * Shared logger; public, so other classes may log through it too.
     */
    public static final Log logger = LogFactory.getLog(GitHostingServiceImpl.class);
    /**
     * Returned by cloneRepository and revertRepository when an exception message contains AUTHFAIL
     * or NOTAUTHORIZED; checkAccount compares clone results against it with equals.
     */
    public static final String NOPERMISSION = "noPermission";

    /**
     * AUTHFAIL and NOTAUTHORIZED are matched as substrings of exception messages to tell
     * authentication failures apart from other errors.
     */
    private static final String AUTHFAIL = "Auth fail";
    private static final String NOTAUTHORIZED = "not authorized";
    /**
     * Success marker returned by most string-returning methods; commitAndPush appends
     * "_commitandpush" so its result differs from plain commit or push.
     */
    private static final String SUCCESS = "success";
    /**
     * Returned by the readers when the file is absent, is a directory, lies outside the repository
     * folder or is not in the HEAD tree.
     */
    private static final String NOFILE = "nofile";//本地git仓库的文件已经被删除
    private static Integer LIMITSIZ = 5242880;// 5M
    /**
     * Appended after "账号:" and the user name in the authentication log lines.
     */
    private static String noAuthErrMsg = "不对或没有权限，请确认当前账号是否正确！";

    private static final String ERRCODE_IOEXCEPTION = "IOException";
    private static final String ERRCODE_GITAPIEXCEPTION = "GitAPIException";

    /**
     * Suffix appended to each path that deleteKd logs after a successful delete.
     */
    private static final String DELETETIPS = "is delete";

    /**
     * Throwing here ensures the class is used only through its static methods, even via
     * reflection.
     */
    private GitHostingServiceImpl() {
        throw new IllegalStateException("GITCodeHostingServiceImpl cannot be instantiated");
    }
    /**
     * 校验远程仓库账号是否正确,与云端交互
     */
    public static boolean checkRemoteAccount(String gitUrl, String userName, String passWord)
            throws GitAPIException {
        // The check is an ls-remote call, so no local repository is touched.
        // InvalidRemoteException is a subclass of GitAPIException, so it must be caught first. A
        // bad remote gives false, any other Git API failure is logged and rethrown, and runtime
        // errors give false.
        try {

            CredentialsProvider credentialsProvider = new UsernamePasswordCredentialsProvider(userName, passWord);

            // The returned ref map is discarded; only whether the call completes matters.
            Git.lsRemoteRepository().setRemote(gitUrl).setCredentialsProvider(credentialsProvider).callAsMap();

        } catch (final InvalidRemoteException e) {
            logger.info("账号:" + userName + GitHostingServiceImpl.noAuthErrMsg + e.getMessage());
            return false;
        } catch (final GitAPIException e) {
            logger.info("账号:" + userName + GitHostingServiceImpl.noAuthErrMsg + e.getMessage());
            throw e;
        } catch (Exception e) {
            logger.info(e.getMessage());
            return false;
        }
        return true;
    }
    /**
     * 检查账号是否存在
     */
    public static boolean checkAccount(String gitUrl, String gitRepository, String gitBranch, String gitRootpath,
                                       String userName, String passWord) throws GitAPIException {
        // Unlike checkRemoteAccount, every failure of the remote probe here gives false, so the
        // local clone is never attempted with bad credentials or an unreachable URL.
        try {

            // 校验是否有权限
            CredentialsProvider credentialsProvider = new UsernamePasswordCredentialsProvider(userName, passWord);

            Git.lsRemoteRepository().setRemote(gitUrl).setCredentialsProvider(credentialsProvider).callAsMap();
        } catch (final GitAPIException e) {
            return false;
        } catch (Exception e) {
            return false;
        }

        // 获取个人账号下的git本地仓库
        gitRepository = checkFilePath(gitRepository);
        final File file = new File(gitRepository);
        String projectURL = gitRepository + File.separator + ".git";
        final File gitFile = new File(projectURL);
        // 检验git仓库，若不存在，拉取远程仓库到本地
        if (!file.exists() || !gitFile.exists()) {
            String ret = cloneRepository(gitUrl, gitRepository, gitBranch, gitRootpath, userName, passWord);
            if (NOPERMISSION.equals(ret)) {
                logger.info("账号:" + userName + GitHostingServiceImpl.noAuthErrMsg);
                return false;
            }
        }

        // 校验本地仓库账号
        try (Git git = Git.open(gitFile)) {
            PullCommand pull = git.pull();
            pull.setCredentialsProvider(new UsernamePasswordCredentialsProvider(userName, passWord));
            PullResult pullResult = pull.call();
            pullResult.isSuccessful();

        } catch (final Exception e) {
            if (e.getMessage().contains(AUTHFAIL) || e.getMessage().contains(NOTAUTHORIZED)) {
                logger.info("账号:" + userName + GitHostingServiceImpl.noAuthErrMsg);
                return false;
            }
        }
        return true;
    }

    /**
     * 获取分支列表,与云端交互
     */
    public static List<String> getBranchs(String gitUrl, String userName, String passWord)
            throws GitAPIException {
        // setHeads(true) asks only for branch refs. The loop still skips "HEAD" and anything
        // outside "refs/heads/". For example, "refs/heads/dev" becomes "dev", and blank names are
        // dropped.
        List<String> result = new ArrayList<>(16);
        try {
            CredentialsProvider credentialsProvider = new UsernamePasswordCredentialsProvider(userName, passWord);
            Map<String, Ref> asMap = Git.lsRemoteRepository().setRemote(gitUrl).setHeads(true)
                    .setCredentialsProvider(credentialsProvider).callAsMap();
            String key = null;
            String branch = null;
            for (Map.Entry<String, Ref> entry : asMap.entrySet()) {
                key = entry.getKey();

                if ("HEAD".equals(key) || !key.startsWith("refs/heads/")) {
                    continue;
                }
                branch = key.replace("refs/heads/", "");
                if (!StringUtils.isBlank(branch)) {
                    result.add(branch);
                }
            }
        } catch (final InvalidRemoteException e) {
            logger.info("账号:" + userName + GitHostingServiceImpl.noAuthErrMsg + e.getMessage());
            // Collections.emptyList() is immutable, so callers must copy it before adding. The
            // error handling mirrors checkRemoteAccount: an invalid remote gives empty, other Git
            // API errors are rethrown.
            return Collections.emptyList();
        } catch (final GitAPIException e) {
            logger.info("账号:" + userName + GitHostingServiceImpl.noAuthErrMsg + e.getMessage());
            throw e;
        } catch (Exception e) {
            logger.info(e.getMessage());
            return Collections.emptyList();
        }
        return result;
    }

    /**
     * clone远程仓库到个人git仓库
     */
    public static String cloneRepository(String gitUrl, String repository, String gitBranch, String gitRootpath,
                                         String userName, String passWord) {
        // Always clones into a fresh directory. A blank gitBranch clones all branches; otherwise
        // only the named branch is checked out. Returns SUCCESS, NOPERMISSION or the raw exception
        // message.
        try {
            repository = checkFilePath(repository);
            final File rootPath = new File(repository);
            // Removes any previous contents and recreates the directory, because a clone fails on
            // a directory that already holds files. deleteKd on a path that does not exist simply
            // does nothing.
            deleteKd(rootPath);
            rootPath.mkdir();
            CloneCommand cloneCommand = Git.cloneRepository();
            cloneCommand.setURI(gitUrl);
            cloneCommand.setCredentialsProvider(new UsernamePasswordCredentialsProvider(userName, passWord));
            cloneCommand.setDirectory(new File(repository));
            if (!StringUtils.isBlank(gitBranch)) {
                cloneCommand.setBranch(gitBranch);
            } else {
                cloneCommand.setCloneAllBranches(true);
            }
            cloneCommand.call();
        } catch (final Exception e) {
            if (e.getMessage().contains(AUTHFAIL) || e.getMessage().contains(NOTAUTHORIZED)) {
                logger.info("账号:" + userName + GitHostingServiceImpl.noAuthErrMsg);
                return GitHostingServiceImpl.NOPERMISSION;
            }
            // Any other failure returns the exception text as-is, so callers have to treat every
            // value other than SUCCESS and NOPERMISSION as an error message.
            return e.getMessage();
        }
        return SUCCESS;
    }
    /**
     * 提交个人仓库的代码（本地）。日志信息从annotation来
     */
    public static String commit(String personalGitRepository, String annotation, List<String> fileNames,
                                String userName) {
        // Commits only the working-tree changes whose base file name appears in fileNames. Returns
        // "nochange" when nothing matches, SUCCESS after a commit, or the exception message.
        final String projectURL = personalGitRepository + File.separator + ".git";
        String checkProjectURL = checkFilePath(projectURL);

        Git git = null;
        try {
            logger.info("commit{projectURL:" + projectURL + ";checkProjectURL:" + checkProjectURL + "}");
            git = Git.open(new File(checkProjectURL));

            // Diffs the working tree against the index, so each entry is a change not yet staged.
            List<DiffEntry> diffEntries = git.diff().call();
            if (diffEntries == null || diffEntries.isEmpty()) {
                return "nochange";
            }

            // ADD entries are kept apart because they must be staged with an add command before a
            // commit can include them. The other change types go into diffFiles.
            List<String> addFiles = new ArrayList<>(16);
            List<String> diffFiles = new ArrayList<>(16);
            boolean needCommit = false;

            for (final DiffEntry diffEntry : diffEntries) {
                DiffEntry.ChangeType changeType = diffEntry.getChangeType();
                // DELETE and MODIFY record the old path, while COPY and RENAME record the new one.
                // Change types not listed here are ignored.
                switch (changeType) {
                    case ADD:
                        addFiles.add(diffEntry.getNewPath());
                        break;
                    case COPY:
                        diffFiles.add(diffEntry.getNewPath());
                        break;
                    case DELETE:
                        diffFiles.add(diffEntry.getOldPath());
                        break;
                    case MODIFY:
                        diffFiles.add(diffEntry.getOldPath());
                        break;
                    case RENAME:
                        diffFiles.add(diffEntry.getNewPath());
                        break;
                }
            }

            // Matching uses only the last path segment, after backslashes are turned into slashes.
            // For example, "src\\a\\Foo.java" becomes "src/a/Foo.java", and "Foo.java" is compared
            // with fileNames, so files with the same name in different folders all match.
            if (!fileNames.isEmpty()) {
                boolean flag = false;
                AddCommand addCmd = git.add();
                for (final String addfileName : addFiles) {
                    String[] splitFileNames = addfileName.replaceAll("\\\\", "/").split("/");
                    String fileName = splitFileNames[splitFileNames.length - 1];
                    if (fileNames.contains(fileName)) {
                        addCmd.addFilepattern(addfileName);
                        flag = true;
                    }
                }

                // The add command runs only if at least one new file matched, and that match also
                // marks the commit as needed.
                if (flag) {
                    needCommit = true;
                    addCmd.call();
                }
            }
            // setOnly limits the commit to the listed paths, so other changes to tracked files
            // stay uncommitted.
            CommitCommand commitCmd = git.commit();
            boolean isSetOnly = false;
            for (final String diffFileName : diffFiles) {
                String[] splitFileNames = diffFileName.replaceAll("\\\\", "/").split("/");
                String fileName = splitFileNames[splitFileNames.length - 1];
                if (fileNames.contains(fileName)) {
                    commitCmd.setOnly(diffFileName);

                    isSetOnly = true;
                }
            }
            // New files are added to the setOnly list only when some tracked change matched. When
            // only new files matched, no setOnly is set, and the commit takes the index as staged
            // by the add above.
            if (isSetOnly) {
                needCommit = true;
                for (final String addfileName : addFiles) {
                    String[] splitFileNames = addfileName.replaceAll("\\\\", "/").split("/");
                    String fileName = splitFileNames[splitFileNames.length - 1];
                    if (fileNames.contains(fileName)) {
                        commitCmd.setOnly(addfileName);
                    }
                }
            }

            // The author name is the user name, and the author email is built from the user name.
            if (needCommit) {
                commitCmd.setMessage(annotation).setAuthor(userName, userName + "@company.example").call();
            } else {
                return "nochange";
            }
        } catch (final Exception e) {
            // A failure is logged and its message returned, so the caller sees the same text as
            // the log.
            logger.info("git提交失败:" + e.getMessage());
            return e.getMessage();
        } finally {
            if (git != null) {
                git.close();
            }
        }
        return SUCCESS;
    }

    /**
     * 推送本地仓库的代码到远程仓库
     */
    public static String push(String bizAppId, String personalGitRepository, String gitBranch, String gitRootpath,
                              String userName, String passWord, Set<String> pushFile) {
        // Pushes with JGit defaults for remote and refspecs, so what gets pushed follows the
        // repository's own configuration. Returns SUCCESS, a rejected ref with its status, or the
        // exception message.
        final String projectURL = personalGitRepository + File.separator + ".git";
        Git git = null;
        try {
            String checkProjectURL = checkFilePath(projectURL);
            git = Git.open(new File(checkProjectURL));
            PushCommand push = git.push();
            push.setCredentialsProvider(new UsernamePasswordCredentialsProvider(userName, passWord));
            String pushResult = pushResult(push.call());
            if (!SUCCESS.equals(pushResult) && !"nochange".equals(pushResult)) {
                return pushResult;
            }
        } catch (final Exception e) {
            return e.getMessage();
        } finally {
            if (git != null) {
                git.close();
            }
        }
        return SUCCESS;
    }

    /**
     * 提交个人仓库的代码，并推送到远端
     */
    public static String commitAndPush(String personalGitRepository, String userName, String passWord,
                                       String annotation, List<String> fileNames) {
        // The repository is opened here for the push, while commit opens its own instance.
        // A commit error is returned without pushing. After "nochange" the push still runs, so
        // commits left by an earlier failed push go out; "nochange" is returned when nothing moved.
        final String projectURL = personalGitRepository + File.separator + ".git";
        Git git = null;
        try {
            String checkProjectURL = checkFilePath(projectURL);
            git = Git.open(new File(checkProjectURL));
            String commitResult = commit(personalGitRepository, annotation, fileNames, userName);
            if (!SUCCESS.equals(commitResult) && !"nochange".equals(commitResult)) {
                return commitResult;
            }
            PushCommand push = git.push();
            push.setCredentialsProvider(new UsernamePasswordCredentialsProvider(userName, passWord));
            String pushResult = pushResult(push.call());
            if (!SUCCESS.equals(pushResult)) {
                return pushResult;
            }
        } catch (final Exception e) {
            logger.info("提交并推送失败:" + e.getMessage());
            return e.getMessage();
        } finally {
            if (git != null) {
                git.close();
            }
        }
        // The distinct suffix lets callers tell a combined commit-and-push result apart from a
        // separate push.
        return SUCCESS + "_commitandpush";
    }

    /**
     * Returns the first ref the remote did not take as "ref status", for example
     * "refs/heads/master REJECTED_NONFASTFORWARD"; otherwise SUCCESS when some ref moved and
     * "nochange" when every ref was already up to date.
     */
    private static String pushResult(Iterable<PushResult> pushResults) {
        String result = "nochange";
        for (PushResult pushResult : pushResults) {
            for (RemoteRefUpdate update : pushResult.getRemoteUpdates()) {
                if (update.getStatus() == RemoteRefUpdate.Status.OK) {
                    result = SUCCESS;
                } else if (update.getStatus() != RemoteRefUpdate.Status.UP_TO_DATE) {
                    return update.getRemoteName() + " " + update.getStatus();
                }
            }
        }
        return result;
    }

    /**
     * 还原本地仓库为远程地址的版本，删除目录
     */
    public static String revertRepository(String gitUrl, String gitRepository, String userName,
                                          String passWord) {
        // Discards the local copy entirely and re-clones all branches, which removes uncommitted
        // and unpushed work.
        gitRepository = checkFilePath(gitRepository);
        try {
            deleteKd(new File(gitRepository));
            CloneCommand cloneCommand = Git.cloneRepository();
            cloneCommand.setURI(gitUrl);
            cloneCommand.setCredentialsProvider(new UsernamePasswordCredentialsProvider(userName, passWord));
            cloneCommand.setDirectory(new File(gitRepository)).setCloneAllBranches(true).call();

        } catch (final Exception e) {
            if (e.getMessage().contains(AUTHFAIL) || e.getMessage().contains(NOTAUTHORIZED)) {
                return NOPERMISSION;
            } else if (e.getMessage().contains("already exists and is not an empty directory")) {
                // A clone reports a non-empty directory when deleteKd could not remove every file,
                // and that case is mapped to "deletefilefail". Other errors get a localised prefix
                // in front of the exception message.
                return "deletefilefail";
            }
            return ResManager.loadKDString("还原git本地仓库失败：",
                    "GITCodeHostingServiceImpl_0", "bos-devportal-business") + e.getMessage();
        }
        return SUCCESS;
    }

    /**
     * 读取本地仓库下文件的内容
     */
    public static String readFromRepository(String metadataGitRepository, String fileName) {
        // Reads from the working tree, so uncommitted edits are visible. The containment check
        // rejects names that escape the folder: with a repository "/r" and fileName "../x", the
        // path normalises to "/x", which is outside "/r", so NOFILE is returned.
        byte[] filecontent = null;
        final String filePath = metadataGitRepository + File.separator + fileName;
        final File file = new File(filePath);
        if (!isInsideFolder(metadataGitRepository, file)) {
            return NOFILE;
        }

        try (FileInputStream in = new FileInputStream(file)) {
            // The buffer is sized from file.length(), and the text returned is the whole buffer
            // decoded as UTF-8 after the last read. For an empty file the loop body never runs and
            // "" is returned.
            Long filelength = file.length();
            filecontent = new byte[filelength.intValue()];
            int count = 0;
            String content = "";
            while ((count = in.read(filecontent)) > 0) {
                content = new String(filecontent, StandardCharsets.UTF_8);
            }
            return content;
        } catch (final FileNotFoundException e) {
            // FileInputStream also throws FileNotFoundException for a directory, so that case also
            // returns NOFILE. Other errors return their message as the content.
            return NOFILE;
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    /**
     * 拉取用户个人仓库到用户指定的路径下
     */
    public static void pull(String gitUrl, String tempGitRepository, String gitBranch, String gitRootpath,
                            String userName, String passWord) throws GitAPIException, IOException {
        // Clones first when the directory or its ".git" is missing, and ignores the clone's
        // result. Unlike most methods here, pull and open failures propagate to the caller as
        // exceptions.
        String checkTempGitRepository = checkFilePath(tempGitRepository);
        File file = new File(checkTempGitRepository);
        String projectURL = checkTempGitRepository + File.separator + ".git";
        File gitFile = new File(projectURL);

        if (!file.exists() || !gitFile.exists()) {
            cloneRepository(gitUrl, checkTempGitRepository, gitBranch, gitRootpath, userName, passWord);
        }
        logger.info("pull{gitUrl:" + gitUrl + ";tempGitRepository:" + tempGitRepository + ";checkTempGitRepository:"
                + checkTempGitRepository + ";projectURL:" + projectURL + ";gitFile:" + gitFile + "}");
        Git git = null;
        try {
            git = Git.open(gitFile);
            PullCommand pull = git.pull();
            // With the THEIRS strategy, any merge takes the fetched side's tree, so local
            // committed changes to the same content are overridden by the remote version.
            pull.setStrategy(MergeStrategy.THEIRS);
            pull.setCredentialsProvider(new UsernamePasswordCredentialsProvider(userName, passWord));
            pull.call();
        } finally {
            if (git != null) {
                git.close();
            }
        }

    }

    /**
     * 读取本地仓库HEAD版本中文件的内容
     */
    public static String readFormGitUrl1(String gitRepository, String userName, String passWord, String fileName) {

        // Reads the file as committed at HEAD, not the working tree, so uncommitted edits are not
        // seen. fileName must be a path relative to the repository root, using "/" separators.
        String fileContent = null;
        Repository repository = null;
        Git git = null;
        RevWalk walk = null;
        TreeWalk treeWalk = null;
        try {
            String checkGitRepository = checkFilePath(gitRepository);
            git = Git.open(new File(checkGitRepository));
            repository = git.getRepository();

            walk = new RevWalk(repository);
            ObjectId objId = repository.resolve("HEAD");
            RevCommit revCommit = walk.parseCommit(objId);
            if (null == revCommit) {
                return NOFILE;
            }
            RevTree revTree = revCommit.getTree();
            // TreeWalk.forPath returns null when the path is not in the commit's tree, and that
            // case is reported as NOFILE.
            treeWalk = TreeWalk.forPath(repository, fileName, revTree);
            if (null == treeWalk) {
                return NOFILE;
            }
            // Index 0 is the only tree added to the walk, so this is the blob id of the requested
            // file.
            ObjectId blobId = treeWalk.getObjectId(0);
            ObjectLoader loader = repository.open(blobId);
            byte[] bytes = loader.getBytes();
            if (null != bytes) {
                fileContent = new String(bytes, StandardCharsets.UTF_8);
            }
        } catch (final FileNotFoundException e) {
            return NOFILE;
        } catch (Exception e) {
            logger.info("读取git远程文件出错：" + e.getMessage());
            return ResManager.loadKDString("读取git远程文件出错：",
                    "GITCodeHostingServiceImpl_1", "bos-devportal-business") + e.getMessage();
        } finally {
            // All four JGit resources are closed whichever branch is taken, including the early
            // NOFILE returns.
            if (repository != null) {
                repository.close();
            }
            if (git != null) {
                git.close();
            }
            if (walk != null) {
                walk.close();
            }
            if (treeWalk != null) {
                treeWalk.close();
            }
        }
        return fileContent;

    }

    /**
     * 读取项目元数据仓库下文件的内容
     */
    public static String readFormGitUrl(String metadataGitRepository, String fileName) {
        // Delegates to the working-tree reader, so uncommitted edits are returned, unlike
        // readFormGitUrl1.
        return readFromRepository(metadataGitRepository, fileName);
    }

    /**
     * 撤销文件本地修改
     *
     */
    public static void revertFile(String personalGitRepository, String filePath) {
        // A checkout of a path with no start point restores it from the index, overwriting local
        // edits to that file. Failures are logged and swallowed.
        String projectURL = personalGitRepository + File.separator + ".git";
        Git git = null;
        try {
            String checkProjectURL = checkFilePath(projectURL);
            git = Git.open(new File(checkProjectURL));
            git.checkout().addPath(filePath).call();
        } catch (final Exception e) {
            logger.info("IOException" + e.getMessage());
            return;
        } finally {
            if (git != null) {
                git.close();
            }
        }

    }

    /**
     * 撤销文件本地修改
     */
    public static void revertFile(String personalGitRepository, List<String> filePath) {
        // Same as the single-path overload, but restores every listed path in one checkout call.
        String projectURL = personalGitRepository + File.separator + ".git";
        Git git = null;
        try {
            String checkProjectURL = checkFilePath(projectURL);
            git = Git.open(new File(checkProjectURL));
            git.checkout().addPaths(filePath).call();
        } catch (final Exception e) {
            logger.info("IOException" + e.getMessage());
            return;
        } finally {
            if (git != null) {
                git.close();
            }
        }

    }

    /**
     * 重置个人仓库
     *
     */
    public static void revertPersonalRepository(String personalGitRepository) {
        // Finds the newest commit through log with a limit of one, then hard-resets to it. This
        // discards staged and working-tree changes to tracked files. A repository with no commits
        // raises NoHeadException, which is logged and ignored.
        String projectURL = personalGitRepository + File.separator + ".git";
        Git git = null;
        Repository repository = null;
        RevWalk walk = null;
        try {
            String checkProjectURL = checkFilePath(projectURL);
            git = Git.open(new File(checkProjectURL));
            repository = git.getRepository();
            Iterable<RevCommit> logResult = git.log().setMaxCount(1).call();
            java.util.Iterator<RevCommit> iterator = logResult.iterator();
            // The log holds at most one entry, and this is the commit HEAD currently points to.
            RevCommit commit = iterator.next();
            String commitId = commit.getName();// 小版本号

            // 根据RevCommitId获取RevCommit对象
            walk = new RevWalk(repository);
            // Resolving the id and parsing it again yields the same commit, so the reset target is
            // the current HEAD.
            ObjectId objId = repository.resolve(commitId);
            RevCommit revCommit = walk.parseCommit(objId);
            git.reset().setMode(ResetCommand.ResetType.HARD).setRef(revCommit.getName()).call();
        } catch (final NoHeadException e) {
            logger.info("NoHeadException" + e.getMessage());
            return;
        } catch (final GitAPIException e) {
            logger.info("GitAPIException" + e.getMessage());
            return;
        } catch (final IOException e) {
            logger.info("IOException" + e.getMessage());
            return;
        } finally {
            if (git != null) {
                git.close();
            }
            if (repository != null) {
                repository.close();
            }
            if (walk != null) {
                walk.close();
            }
        }
    }

    /**
     * Writes content as UTF-8 into exportPath, replacing any existing file. For example, fileName
     * "../a.js" is first rewritten to "#a.js" and so stays under exportPath. A path that still
     * resolves outside exportPath raises an IOException, which is wrapped in KDBizException.
     */
    public static void saveFile(String fileName, String content, String exportPath) {

        String targetPath = checkFilePath(exportPath + File.separator + fileName);
        try {
            String checkExportPath = checkFilePath(exportPath);
            if (!isInsideFolder(checkExportPath, new File(targetPath))) {
                throw new IOException(fileName);
            }
            File fileAbovePath = new File(checkExportPath);
            if (!fileAbovePath.exists()) {
                // Only exportPath itself is created, so a fileName with subfolders that do not
                // exist fails in createNewFile with an IOException.
                fileAbovePath.mkdirs();
            }
            File jsFile = new File(targetPath);
            boolean isSuccess = false;
            if (jsFile.exists()) {
                boolean isDelete = jsFile.delete();
                if (isDelete) {
                    isSuccess = jsFile.createNewFile();
                }
            } else {
                isSuccess = jsFile.createNewFile();
            }
            // If the old file could not be deleted or the new one not created, nothing is written
            // and no error is raised.
            if (isSuccess) {
                Path path = Paths.get(targetPath);
                try (OutputStream os = Files.newOutputStream(path);
                     OutputStreamWriter writer = new OutputStreamWriter(os, StandardCharsets.UTF_8);) {
                    writer.write(content);
                }
            }
        } catch (IOException e) {
            throw new KDBizException(e, new ErrorCode("", "写入文件失败"));
        }
    }

    /**
     * Replaces every "../" with "#". For example, "repo/../x" becomes "repo/#x".
     */
    public static String checkFilePath(String path) {
        return path.replace("../", "#");
    }

    /**
     * Both paths are made absolute and normalised before comparing. Path.startsWith compares whole
     * name elements, so "/r2/x" is not inside "/r". A string that cannot form a path gives false.
     */
    private static boolean isInsideFolder(String folder, File file) {
        try {
            Path base = Paths.get(folder + File.separator).toAbsolutePath().normalize();
            Path target = file.toPath().toAbsolutePath().normalize();
            return target.startsWith(base);
        } catch (InvalidPathException e) {
            return false;
        }
    }
    /**
     * 递归删除目录下的所有文件及子目录下所有文件
     *
     * @param file
     *            要删除的文件或目录
     */
    public static void deleteKd(File file) {
        // A non-directory is deleted directly; a path that does not exist fails quietly. A
        // directory is emptied recursively and then deleted. Failed deletions are skipped without
        // logging, so a partial tree may remain.
        if (!file.isDirectory()) {
            boolean fileDelete = file.delete();
            if (fileDelete) {
                logger.info(file + DELETETIPS);
            }
        } else if (file.isDirectory()) {
            File[] fileList = file.listFiles();
            for (int i = 0; i < fileList.length; i++) {
                File delfile = fileList[i];
                if (!delfile.isDirectory()) {
                    boolean isDelFile = delfile.delete();
                    if (isDelFile) {
                        logger.info(delfile + DELETETIPS);
                    }
                } else if (delfile.isDirectory()) {
                    deleteKd(fileList[i]);
                }
            }
            boolean fileDelete = file.delete();
            if (fileDelete) {
                logger.info(file + DELETETIPS);
            }
        }
    }
    /**
     * Joins the repository and root path with exactly one separator when gitRootpath is relative.
     * For example, "/repo" with "src" gives "/repo/src", and "/repo" with "/src" also gives
     * "/repo/src".
     */
    public static String getGitLocalFullPath2UnitTest(String bizAppId, String gitRepository,
                                                      String gitRootpath) {
        String result = "";
        if (!gitRootpath.startsWith(File.separator)) {
            result = gitRepository + File.separator + gitRootpath;
        } else {
            result = gitRepository + gitRootpath;
        }
        return result;
    }

}
