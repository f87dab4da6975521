/*
 * Exercises the static Git helpers of GitHostingServiceImpl end to end against a real bare remote.
 * Each test gets a fresh remote from createRemote and clones a working copy through the service.
 * It then changes files either through the service or through a separate JGit clone that plays a
 * second user. Finally it inspects the remote's branch tips directly with RevWalk and TreeWalk, so
 * assertions see exactly what was pushed. Results are compared with the service's string status
 * codes, such as success, nochange and the push rejection text.
 */
package kd.bos.designer.unittest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.exception.KDBizException;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives GitHostingServiceImpl against a bare repository in a temporary folder, reached by a
 * file: URL (credentials are ignored by that transport). The remote starts with one commit holding
 * a.txt, b.txt and sub/c.txt on branches master and dev.
 */
public class GitHostingServiceImplTest {
	/**
	 * Login passed to every service call that takes one.
	 */
	private static final String USER = "alice";
	private static final String PWD = "secret";
	/**
	 * Root-path argument handed to clone, pull and push; the assertions still find a.txt and
	 * sub/c.txt at the top of both the working copy and the remote tree.
	 */
	private static final String ROOT = "unittest";
	/**
	 * Identity for commits made outside the service, so they can be told apart from the service's
	 * own commits by author.
	 */
	private static final PersonIdent OTHER = new PersonIdent("other", "other@example.org");

	/**
	 * A fresh temporary root per test keeps the remote, seed, work and missing folders from
	 * leaking between tests; cloneWork depends on this because it always uses the same folder
	 * name.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File remote;
	private String url;

	@Before
	public void createRemote() throws Exception {
		remote = tmp.newFolder("remote.git");
		// The remote is bare with an explicit initial branch, so pushing master creates
		// refs/heads/master whatever JGit's default branch name is.
		Git.init().setBare(true).setInitialBranch("master").setDirectory(remote).call().close();
		url = "file://" + remote.getAbsolutePath();
		// Seed content is built in a throwaway repository and pushed once to two refs, so master
		// and dev start at the same commit and later pushes are what tell them apart.
		File seed = tmp.newFolder("seed");
		try (Git git = Git.init().setInitialBranch("master").setDirectory(seed).call()) {
			write(new File(seed, "a.txt"), "A1");
			write(new File(seed, "b.txt"), "B1");
			write(new File(seed, "sub/c.txt"), "C1");
			git.add().addFilepattern(".").call();
			git.commit().setMessage("seed").setAuthor(OTHER).setCommitter(OTHER).call();
			git.push().setRemote(url).setRefSpecs(new RefSpec("master:master"), new RefSpec("master:dev")).call();
		}
	}

	private static void write(File file, String text) throws IOException {
		// Creates missing parent folders so nested names such as sub/c.txt can be written.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File dir, String name) throws IOException {
		return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
	}

	/** Commits one file on the branch from another clone and pushes it, as a second user would. */
	private void pushAsOther(String branch, String name, String text) throws Exception {
		// A folder without a name is unique, so several second-user pushes in one test do not
		// collide.
		File dir = tmp.newFolder();
		try (Git git = Git.cloneRepository().setURI(url).setBranch(branch).setDirectory(dir).call()) {
			write(new File(dir, name), text);
			git.add().addFilepattern(name).call();
			git.commit().setMessage("other").setAuthor(OTHER).setCommitter(OTHER).call();
			// HEAD is pushed to the named branch explicitly instead of relying on the clone's
			// upstream configuration.
			git.push().setRefSpecs(new RefSpec("HEAD:refs/heads/" + branch)).call();
		}
	}

	private RevCommit remoteHead(String branch) throws Exception {
		// Opens the bare remote anew on every call, so it sees refs written by any earlier push.
		try (Git git = Git.open(remote); RevWalk walk = new RevWalk(git.getRepository())) {
			return walk.parseCommit(git.getRepository().resolve("refs/heads/" + branch));
		}
	}

	/** Content of the file in the remote branch's tip, or null when the tip does not hold it. */
	private String remoteFile(String branch, String path) throws Exception {
		try (Git git = Git.open(remote)) {
			Repository repo = git.getRepository();
			// TreeWalk.forPath returns null when the path is absent from the tip's tree;
			// try-with-resources skips closing a null resource, so the null check below handles
			// that case.
			try (TreeWalk walk = TreeWalk.forPath(repo, path, remoteHead(branch).getTree())) {
				// Index 0 is the single tree in the walk; the blob bytes are decoded as UTF-8 to
				// match how write encodes files.
				return walk == null ? null : new String(repo.open(walk.getObjectId(0)).getBytes(), StandardCharsets.UTF_8);
			}
		}
	}

	private File cloneWork(String branch) throws Exception {
		// Always the same "work" folder under the temporary root, so each test can call this only
		// once.
		File work = new File(tmp.getRoot(), "work");
		assertEquals("success", GitHostingServiceImpl.cloneRepository(url, work.getPath(), branch, ROOT, USER, PWD));
		return work;
	}

	/**
	 * Checks the account, lists branches, clones dev over a folder holding a stale file, and pulls
	 * a change another user pushed.
	 */
	@Test
	public void checksAccountListsBranchesClonesAndPulls() throws Exception {
		assertTrue(GitHostingServiceImpl.checkRemoteAccount(url, USER, PWD));
		List<String> branches = new ArrayList<>(GitHostingServiceImpl.getBranchs(url, USER, PWD));
		// Sorted so the check does not depend on the order in which the branches are returned.
		Collections.sort(branches);
		assertEquals(Arrays.asList("dev", "master"), branches);

		File work = tmp.newFolder("work");
		// A file left in the target before cloning must be gone afterwards, so the clone is
		// expected to clear an existing folder.
		write(new File(work, "stale.txt"), "left over");
		assertEquals("success", GitHostingServiceImpl.cloneRepository(url, work.getPath(), "dev", ROOT, USER, PWD));
		assertFalse(new File(work, "stale.txt").exists());
		assertEquals("A1", read(work, "a.txt"));
		assertEquals("C1", read(work, "sub/c.txt"));
		try (Git git = Git.open(work)) {
			assertEquals("dev", git.getRepository().getBranch());
		}

		// Another clone moves dev to A2; the pull must bring that content into the working copy.
		pushAsOther("dev", "a.txt", "A2");
		GitHostingServiceImpl.pull(url, work.getPath(), "dev", ROOT, USER, PWD);
		assertEquals("A2", read(work, "a.txt"));

		// A missing working copy is cloned on the branch before the pull.
		File missing = new File(tmp.getRoot(), "missing");
		GitHostingServiceImpl.pull(url, missing.getPath(), "dev", ROOT, USER, PWD);
		assertEquals("A2", read(missing, "a.txt"));
	}

	/**
	 * Only the file names passed to commit or commitAndPush may reach the remote, even when other
	 * files in the working copy are changed.
	 */
	@Test
	public void commitsAndPushesOnlyChosenFiles() throws Exception {
		File work = cloneWork("master");
		String dir = work.getPath();
		// Five files are changed, but other.SQL is never chosen, so it must stay off the remote
		// throughout.
		GitHostingServiceImpl.saveFile("a.txt", "A-mine", dir);
		GitHostingServiceImpl.saveFile("b.txt", "B-mine", dir);
		GitHostingServiceImpl.saveFile("c.txt", "C-mine", new File(work, "sub").getPath());
		GitHostingServiceImpl.saveFile("ut_x_setting.SQL", "X", dir);
		GitHostingServiceImpl.saveFile("other.SQL", "O", dir);

		// A chosen name that matches no changed file gives nochange instead of an empty commit.
		assertEquals("nochange", GitHostingServiceImpl.commit(dir, "none", Arrays.asList("zzz.SQL"), USER));
		// Only a.txt and ut_x_setting.SQL are staged, so after the push b.txt and sub/c.txt still
		// hold their seed contents B1 and C1.
		assertEquals("success", GitHostingServiceImpl.commit(dir, "first", Arrays.asList("a.txt", "ut_x_setting.SQL"), USER));
		assertEquals("success", GitHostingServiceImpl.push("app", dir, "master", ROOT, USER, PWD, Collections.emptySet()));
		RevCommit first = remoteHead("master");
		assertEquals("first", first.getFullMessage());
		// The commit's author e-mail is expected to be derived from the user name given to commit.
		assertEquals("alice@company.example", first.getAuthorIdent().getEmailAddress());
		assertEquals("A-mine", remoteFile("master", "a.txt"));
		assertEquals("X", remoteFile("master", "ut_x_setting.SQL"));
		assertEquals("B1", remoteFile("master", "b.txt"));
		assertEquals("C1", remoteFile("master", "sub/c.txt"));
		assertNull(remoteFile("master", "other.SQL"));

		// Base names match files in subfolders too, as the check-in passes them.
		assertEquals("success_commitandpush",
				GitHostingServiceImpl.commitAndPush(dir, USER, PWD, "second", Arrays.asList("b.txt", "c.txt")));
		// dev still has the seed a.txt afterwards, so commitAndPush updated only the checked-out
		// branch master.
		assertEquals("second", remoteHead("master").getFullMessage());
		assertEquals("B-mine", remoteFile("master", "b.txt"));
		assertEquals("C-mine", remoteFile("master", "sub/c.txt"));
		assertNull(remoteFile("master", "other.SQL"));
		assertEquals("A1", remoteFile("dev", "a.txt"));

		// Nothing to commit and nothing to push is no check-in.
		assertEquals("nochange", GitHostingServiceImpl.commitAndPush(dir, USER, PWD, "none", Arrays.asList("zzz.SQL")));
		// A commit that fails reports its own error.
		assertTrue(new File(work, ".git/index.lock").createNewFile());
		// The direct commit's error text is captured first, so commitAndPush can be checked to
		// return that same text while the remote tip stays at the second commit.
		String error = GitHostingServiceImpl.commit(dir, "third", Arrays.asList("other.SQL"), USER);
		assertFalse("success".equals(error));
		assertEquals(error, GitHostingServiceImpl.commitAndPush(dir, USER, PWD, "third", Arrays.asList("other.SQL")));
		assertEquals("second", remoteHead("master").getFullMessage());
	}

	/**
	 * A push that is not a fast-forward is reported, not forced.
	 */
	@Test
	public void reportsPushTheRemoteRejects() throws Exception {
		File work = cloneWork("master");
		String dir = work.getPath();
		// The second user advances master first, so the working copy's next commit no longer
		// extends the remote tip.
		pushAsOther("master", "d.txt", "D-other");
		GitHostingServiceImpl.saveFile("a.txt", "A-mine", dir);
		// The rejection comes back as the remote ref name followed by JGit's update status name.
		assertEquals("refs/heads/master REJECTED_NONFASTFORWARD",
				GitHostingServiceImpl.commitAndPush(dir, USER, PWD, "mine", Arrays.asList("a.txt")));
		// Pushing the same unpushed commit again is rejected the same way, and the remote keeps
		// the seed a.txt.
		assertEquals("refs/heads/master REJECTED_NONFASTFORWARD",
				GitHostingServiceImpl.push("app", dir, "master", ROOT, USER, PWD, Collections.emptySet()));
		assertEquals("A1", remoteFile("master", "a.txt"));
	}

	/**
	 * Covers reading local against committed content, reverting single files, a hard reset, and a
	 * full revert by re-cloning.
	 */
	@Test
	public void readsAndRevertsLocalChanges() throws Exception {
		File work = cloneWork("master");
		String dir = work.getPath();
		write(new File(work, "a.txt"), "dirty");
		// readFromRepository returns the working-tree text, dirty edits included, while
		// readFormGitUrl1 returns the committed A1, also for a path in a subfolder.
		assertEquals("dirty", GitHostingServiceImpl.readFromRepository(dir, "a.txt"));
		assertEquals("A1", GitHostingServiceImpl.readFormGitUrl1(dir, USER, PWD, "a.txt"));
		assertEquals("C1", GitHostingServiceImpl.readFormGitUrl1(dir, USER, PWD, "sub/c.txt"));
		// Both readers report a missing file as the string nofile rather than throwing.
		assertEquals("nofile", GitHostingServiceImpl.readFormGitUrl1(dir, USER, PWD, "none.txt"));
		assertEquals("nofile", GitHostingServiceImpl.readFromRepository(dir, "none.txt"));
		// A real file one level above the working copy exists, yet the relative path that reaches
		// it still gives nofile.
		write(new File(tmp.getRoot(), "outside.txt"), "secret");
		assertEquals("nofile", GitHostingServiceImpl.readFromRepository(dir, "../outside.txt"));

		// revertFile takes either one path or a list, and both forms restore the committed
		// content.
		GitHostingServiceImpl.revertFile(dir, "a.txt");
		assertEquals("A1", read(work, "a.txt"));
		write(new File(work, "b.txt"), "dirty");
		write(new File(work, "sub/c.txt"), "dirty");
		GitHostingServiceImpl.revertFile(dir, Arrays.asList("b.txt", "sub/c.txt"));
		assertEquals("B1", read(work, "b.txt"));
		assertEquals("C1", read(work, "sub/c.txt"));

		// Staged and unstaged edits both go with the hard reset.
		write(new File(work, "a.txt"), "staged");
		write(new File(work, "b.txt"), "dirty");
		try (Git git = Git.open(work)) {
			git.add().addFilepattern("a.txt").call();
		}
		GitHostingServiceImpl.revertPersonalRepository(dir);
		assertEquals("A1", read(work, "a.txt"));
		assertEquals("B1", read(work, "b.txt"));

		// Unpushed commits and untracked files go with the re-clone.
		ObjectId remoteTip = remoteHead("master").getId();
		write(new File(work, "a.txt"), "local commit");
		write(new File(work, "junk.txt"), "junk");
		try (Git git = Git.open(work)) {
			// setAll stages tracked files only, so junk.txt stays untracked and shows that the
			// re-clone also drops untracked files.
			git.commit().setAll(true).setMessage("local").setAuthor(OTHER).setCommitter(OTHER).call();
		}
		assertEquals("success", GitHostingServiceImpl.revertRepository(url, dir, USER, PWD));
		assertEquals("A1", read(work, "a.txt"));
		assertFalse(new File(work, "junk.txt").exists());
		try (Git git = Git.open(work)) {
			assertEquals(remoteTip, git.getRepository().resolve("HEAD"));
		}
	}

	/**
	 * saveFile overwrites, creates the missing folder, and keeps every written file inside that
	 * folder.
	 */
	@Test
	public void saveFileWritesInsideFolderOnly() throws Exception {
		File out = new File(tmp.getRoot(), "export");
		// The export folder does not exist yet; the second, shorter text replacing the first shows
		// that saving overwrites rather than appends.
		GitHostingServiceImpl.saveFile("ut_a_setting.SQL", "first text", out.getPath());
		GitHostingServiceImpl.saveFile("ut_a_setting.SQL", "2", out.getPath());
		assertEquals("2", read(out, "ut_a_setting.SQL"));

		// "../" is rewritten to "#", so the file lands inside the folder.
		GitHostingServiceImpl.saveFile("../up.SQL", "up", out.getPath());
		// The rewritten name is checked, and so is the absence of a file in the parent folder.
		assertEquals("up", read(out, "#up.SQL"));
		assertFalse(new File(tmp.getRoot(), "up.SQL").exists());

		// A name that still resolves outside the folder is refused.
		try {
			// ".." names the parent of the folder itself; saveFile is expected to throw
			// KDBizException with an IOException as its cause.
			GitHostingServiceImpl.saveFile("..", "x", out.getPath());
			fail("path outside the folder accepted");
		} catch (KDBizException e) {
			assertTrue(e.getCause() instanceof IOException);
		}
		// The refused save leaves the export folder in place.
		assertTrue(out.isDirectory());
	}
}
