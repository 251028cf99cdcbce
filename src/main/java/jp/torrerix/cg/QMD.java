package jp.torrerix.cg;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import jp.torrerix.math.IllegalDirectionVectorException;
import jp.torrerix.math.Matrix4x4;
import jp.torrerix.math.Vector3;

/**
 * A CG model with its animations.
 *
 * The real QMD format is defined nowhere in this tree, so this is the plainest loader its callers
 * need: a UTF-8 text file whose first line is "QMD" and whose every further non-empty line is the
 * length in seconds of one animation. Each animation shows a plain placeholder shape, a coloured
 * square that turns once about its normal in one pass of the animation.
 */
public class QMD {

	private static final String HEADER = "QMD";

	private final List<Double> durations = new ArrayList<Double>();

	/**
	 * @throws IllegalArgumentException dataがnullか、上の形式でない場合
	 */
	public QMD(byte[] data) {
		if (data == null) {
			throw new IllegalArgumentException("No QMD data.");
		}
		String[] lines = new String(data, StandardCharsets.UTF_8).split("\r?\n");
		if (!HEADER.equals(lines[0].trim())) {
			throw new IllegalArgumentException("Not a QMD file.");
		}
		for (int i = 1; i < lines.length; i++) {
			String line = lines[i].trim();
			if (line.length() == 0) {
				continue;
			}
			double duration;
			try {
				duration = Double.parseDouble(line);
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("Illegal animation length: " + line, e);
			}
			if (!(duration > 0.0) || Double.isInfinite(duration)) {
				throw new IllegalArgumentException("Illegal animation length: " + line);
			}
			durations.add(duration);
		}
		if (durations.isEmpty()) {
			throw new IllegalArgumentException("No animation.");
		}
	}

	public int getNumberOfAnimations() {
		return durations.size();
	}

	/**
	 * animationIndex番目のアニメーションを表示する新しい Node を作ります。その Player は停止していて、時刻は0です。
	 */
	public Node createNode(int animationIndex) {
		return new Node(animationIndex, durations.get(animationIndex));
	}

	/**
	 * 1つのアニメーションを表示する Node です。描画のたびに経過時間だけ ManualPlayer を進め、その時刻の姿勢をとります。
	 */
	public static class Node extends jp.torrerix.cg.Node {

		private final int animationIndex;

		private final ManualPlayer player;

		private final Quad shape = new Quad(new Color(255, 160, 0, 255));

		private long lastTime = System.nanoTime();

		Node(int animationIndex, double duration) {
			this.animationIndex = animationIndex;
			this.player = new ManualPlayer(duration);
			addElement(shape);
		}

		public int getAnimationIndex() {
			return animationIndex;
		}

		public Player getPlayer() {
			return player;
		}

		@Override
		protected void addRenderUnits(Matrix4x4 parentTransformationToWorld, List<RenderUnit> units) {
			long now = System.nanoTime();
			player.update((now - lastTime) / 1e9);
			lastTime = now;
			try {
				double angle = 2.0 * Math.PI * player.getCurrentTime() / player.getDuration();
				shape.setTransformation(Matrix4x4.getRotation3(angle, new Vector3(0.0, 0.0, 1.0)));
			} catch (IllegalDirectionVectorException e) {
				throw new Error("Never reaches here.", e);
			}
			super.addRenderUnits(parentTransformationToWorld, units);
		}
	}
}
